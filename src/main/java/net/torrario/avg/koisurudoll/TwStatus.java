/*
 * Holds a name and text pair in public mutable fields.
 */
package net.torrario.avg.koisurudoll;

class TwStatus{
    public TwStatus(String name,String text){
        this.name = name;
        this.text = text;
    }
    public String name;
    public String text;
}

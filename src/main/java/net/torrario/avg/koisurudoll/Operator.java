package net.torrario.avg.koisurudoll;

/**
 * Holds one of three operator codes, whose text forms are the STR constants, plus pos and size.
 */
class Operator {

    static final int NEG = 1;
    static final int NOT = 2;
    static final int INV = 3;
    static final String STRNEG = "neg";
    static final String STRNOT = "!";
    static final String STRINV = "~";

    int operator;
    int pos;
    int size;
}

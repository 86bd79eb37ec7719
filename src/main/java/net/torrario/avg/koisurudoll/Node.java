package net.torrario.avg.koisurudoll;

/**
 * Binary tree node holding an expression string and two child nodes.
 */
class Node {
    String      expression;
    Node        left;
    Node        right;
}

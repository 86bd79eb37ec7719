package net.torrario.avg.koisurudoll;

/**
 * A parsed flag reference: its kind and its index (or the value itself for value kinds).
 */
class FlagParam {
	int type;
	int index;
}

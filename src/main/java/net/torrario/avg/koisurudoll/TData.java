package net.torrario.avg.koisurudoll;

/**
 * Common superclass of the saved data sets, GlobalData and LocalData.
 */
class TData {
}

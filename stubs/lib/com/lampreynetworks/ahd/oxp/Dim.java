package com.lampreynetworks.ahd.oxp;

import java.util.ArrayList;

/** Stand-in for the manager library's DIM of one agent: its configured objects. */
public class Dim<T> extends ArrayList<T> {
}

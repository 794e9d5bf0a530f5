package com.taltara.divelog.model;

import java.io.Serializable;

/**
 * One step of a dive profile: the time spent (minutes) at a depth (metres).
 */
public class DiveProfileItem implements Serializable {
	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	private double time;
	private double depth;

	public DiveProfileItem() {
		this(0, 0);
	}

	public DiveProfileItem(double time, double depth) {
		this.time = time;
		this.depth = depth;
	}

	public double getTime() {
		return time;
	}

	public void setTime(double time) {
		this.time = time;
	}

	public double getDepth() {
		return depth;
	}

	public void setDepth(double depth) {
		this.depth = depth;
	}
}

/*
 * Describes one file system by name, total size and available amount, with the sizes held as
 * Integer values that stay null until set.
 */
package com.belsato.vh.device.model;

public class FileSystemInfo {
	private String name;
	/**
	 * As an Integer, size cannot hold a value above 2147483647; the same limit applies to
	 * available.
	 */
	private Integer size;
	private Integer available;

	public FileSystemInfo() {
		super();
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final Integer getSize() {
		return size;
	}

	public final void setSize(Integer size) {
		this.size = size;
	}

	public final Integer getAvailable() {
		return available;
	}

	public final void setAvailable(Integer available) {
		this.available = available;
	}

	@Override
	public String toString() {
		return "FileSystemInfo{" + "name='" + name + '\'' + 
			", size=" + size + 
			", available=" + available + '}';
	}
}

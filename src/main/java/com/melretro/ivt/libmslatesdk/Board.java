/*
 * Holds one board's name, number, and hardware and software versions, all set once by the
 * package-private constructor.
 */
package com.melretro.ivt.libmslatesdk;

public class Board {
	private String name;
	private Version hardwareVersion;
	int number;
	Version softwareVersion;
	
	Board(String name, int number,
				Version hardwareVersion, Version softwareVersion)
	{
		this.name = name;
		this.number = number;
		this.hardwareVersion = hardwareVersion;
		this.softwareVersion = softwareVersion;		
	}
}

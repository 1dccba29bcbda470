/*
 * Holds one alarm's settings as public fields set once by the constructor. Apart from the int id,
 * every value is a string, including enabled, which AlarmReceiver compares with "1".
 */
package com.aldetor.wakeupalarm;

public class Alarm {
	public int id;
	public String name;
	public String time;
	public String repeat;
	public String tone;
	public String type;
	public String snooze;
	public String volume;
	public String toneName;
	public String enabled;
	
	public Alarm(int id, String name, String time, String repeat, String tone, String type, String snooze, String volume, String toneName, String enabled) {
		super();
		
		this.id = id;
		this.name = name;
		this.time = time;
		this.repeat = repeat;
		this.tone = tone;
		this.type = type;
		this.snooze = snooze;
		this.volume = volume;
		this.toneName = toneName;
		this.enabled = enabled;
	}

}

/*
 * One remote host found by announcement or typed in by hand: its IP and the name it announced.
 * MainActivity lists it as "ip:name".
 */
package com.beldenix.tekmand;

class RemoteNode {
	private String ip;
	private String name;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

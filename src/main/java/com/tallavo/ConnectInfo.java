/*
 * Plain holder for one saved connection: name, address, ports and login.
 */
package com.tallavo;

public class ConnectInfo {
	public String name;
	public String ip;
	public int port;
	public int imagePort;
	public String user;
	public String password;
}

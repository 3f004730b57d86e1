/*
 * Tests a one-to-one TCP exchange between two nodes on port 8888. Node 0 acts as the server: it
 * accepts one client, sends "hello", logs each line it receives and answers "continue writing"
 * until it reads "end" or the stream closes. Every other node connects to bootstrapIp, does five
 * read-then-send rounds with the numbers 0 to 4, and then sends "end". Any I/O failure is logged
 * and the process exits with status 1.
 */
package dht;

import fig.basic.LogInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import nuts.io.IO;

public class SocketTest extends EC2Main implements Runnable{
	
	@Override
	public void run() {
		LogInfo.logs("Want to test communication via privateIp...");
		if(nodeId == 0){						
			//start server
			ServerSocket serverSocket = null;
			try {
				// The port must match the one the client uses to connect.
				serverSocket = new ServerSocket(8888);
			} catch (IOException e) {
				LogInfo.logs(e);
				System.exit(1);
			}			
			
			Socket clientSocket = null;
			try {				
				clientSocket = serverSocket.accept();						
				PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				// Sent first because the client reads before it writes; without it both sides
				// would block.
				out.println("hello");
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					LogInfo.logs("client msg received:" + inputLine);
					if (inputLine.equals("end"))
						break;
					out.println("continue writing");
				}				
				out.close();
				in.close();
				clientSocket.close();
				serverSocket.close();
			} catch (IOException e) {
				LogInfo.logs(e);
				System.exit(1);
			}
		}else{
			LogInfo.logs("privateIp=" + bootstrapIp);
			Socket clientSocket = null;
			try {				
				clientSocket = new Socket(bootstrapIp, 8888);
				PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));				
				// Each round needs one server line: "hello" first, then a "continue writing" reply
				// to each earlier number.
				for (int i = 0; i < 5; i++) {
					String inputLine = in.readLine();
					if(inputLine != null)
						LogInfo.logs("received msg:" + inputLine);
					else{
						// Exits if the server closed the stream before five lines arrived.
						System.exit(1);
					}
					LogInfo.logs("send msg:" + i);
					out.println("" + i);
				}
				// This line ends the server's read loop so it can close its sockets.
				out.println("end");
				out.close();
				in.close();
				clientSocket.close();
				
			} catch (UnknownHostException e) {
				LogInfo.logs("Host unknown");
				LogInfo.logs(e);
				System.exit(1);			
			} catch (IOException e) {
				LogInfo.logs(e);
				System.exit(1);
			}
		}
	}
	
	public static void main(String[] args){
		IO.run(args, new SocketTest());
	}
}

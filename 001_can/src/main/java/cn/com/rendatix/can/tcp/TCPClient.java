/*
 * Manages one Netty TCP connection to the server and the blocking request calls made over it.
 * connect builds a pipeline of encoder, decoder and ProtocolHandler and blocks until the attempt
 * finishes; the login, connect and query calls then write a frame and wait up to five seconds on a
 * static latch that ProtocolHandler releases when the reply arrives, leaving the answer in static
 * flags. Because latches and flags are static, all instances share them, and each request replaces
 * the latch left by the previous one.
 */
package cn.com.rendatix.can.tcp;

import cn.com.rendatix.can.driver.CanDriverX;
import cn.com.rendatix.can.util.DataUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TCPClient implements Tcp2CanConst {

	private String code;
	private String password;
	private String host;
	private int port;
	private boolean connected = false;
	private Channel channel = null;
	private boolean autoConnect=true;
	/**
	 * Reconnect budget: 3 before the first success, reset to 30 by each successful connect,
	 * reduced by one per reconnect attempt.
	 */
	private int retries=3;
	/**
	 * Replaced by each write call and counted down by ProtocolHandler when the matching reply
	 * arrives.
	 */
	private static CountDownLatch logincl;
	private static CountDownLatch connectcl;
	private static CountDownLatch querycl;
	private static boolean loginRet = false;
	private static boolean connectDeviceRet=false;
	/**
	 * Single-threaded event loop; set to null by disconnect so the next connect builds a new one.
	 */
	private EventLoopGroup workerGroup = new NioEventLoopGroup(1);

	public TCPClient() {
		super();
	}

	public boolean connect() {
		if (workerGroup == null) {
			workerGroup = new NioEventLoopGroup(1);
		}

		Bootstrap bootstrap = new Bootstrap();
		bootstrap.group(workerGroup);
		bootstrap.channel(NioSocketChannel.class);
		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1000);
		bootstrap.option(ChannelOption.TCP_NODELAY, true);
		ProtocolHandler handler=new ProtocolHandler(this);
		bootstrap.handler(new ChannelInitializer<Channel>() {

			@Override
			protected void initChannel(Channel ch) throws Exception {
				ChannelPipeline pipeline = ch.pipeline();
				// Inbound bytes pass the decoder, then the handler; outbound FrameModels reach
				// only the encoder, since it is the only outbound handler.
				pipeline.addLast(new FrameModelEncoder());
				pipeline.addLast(new FrameModelDecoder());
				pipeline.addLast(handler);
			}
		});
		// Makes the caller wait until the listener has set connected, so the value returned
		// reflects this attempt.
		CountDownLatch cLatch = new CountDownLatch(1);
		try {
			ChannelFuture future = bootstrap.connect(host, port).await();
			future.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture cf) throws Exception {
					if (cf.isSuccess()) {
						connected = true;
						retries=30;
						System.out.println("连接服务器成功！");
					} else {
						connected = false;
						reconnect();
						workerGroup.shutdownGracefully();
						System.out.println("连接服务器失败！");
					}
					cLatch.countDown();
				}
			});
			cLatch.await();
			// Stored even on failure, which lets reconnect tell an earlier attempt from none.
			channel=future.channel();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return connected;
	}
	
	public void disconnect() {
		// Cleared before closing so the channelInactive that follows the close sleeps in reconnect
		// instead of opening a new connection.
		autoConnect=false;
		if(channel!=null)
			channel.close();
		if (workerGroup != null) {
			workerGroup.shutdownGracefully();
			workerGroup=null;
		}
	}
	
	public void reconnect() {
		// Does nothing before the first connect attempt or while the link is still up.
		if(channel==null||channel.isActive()) return;
		if(autoConnect&&retries>0) {
			retries--;
			connect();
		}else {
			delay(1000);
		}
	}
	
	/**
	 * True means the frame was handed to Netty, not that it was delivered.
	 */
	public boolean writeFrame(byte[] data) {
		boolean ret = false;
		if (channel != null && channel.isActive()) {
			channel.writeAndFlush(DataUtil.parseFrameModel(code, data));
			ret = true;
		}
		return ret;
	}
	
	public boolean writeQueryFrame() {
		boolean ret = false;
		if (channel != null && channel.isActive()) {
			// The latch is created before the write so a fast reply counts down this latch, not an
			// older one; true is returned even after a timeout.
			querycl = new CountDownLatch(1);
			channel.writeAndFlush(DataUtil.parseQueryFrameModel());
			try {
				querycl.await(5000, TimeUnit.MILLISECONDS);// 设置超时时间 5s
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ret = true;
		}
		return ret;
	}
	
	public boolean writeLoginFrame() {
		boolean ret = false;
		if (channel!= null && channel.isActive()) {
		    logincl = new CountDownLatch(1);
			channel.writeAndFlush(DataUtil.parseLoginFrameModel(code, password));
			try {
				// On timeout isLoginRet keeps whatever value the last login reply set.
				logincl.await(5000, TimeUnit.MILLISECONDS);// 设置超时时间 5s
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ret = true;
		}
		return ret;
	}
	
	public boolean writeLogoutFrame() {
		boolean ret = false;
		if (channel != null && channel.isActive()) {
			channel.writeAndFlush(DataUtil.parseLogoutFrameModel(code));
			ret = true;
		}
		return ret;
	}
	
	public boolean writeConnectFrame(String name,String password) {
		boolean ret = false;
		if (channel != null && channel.isActive()) {
			connectcl = new CountDownLatch(1);
			channel.writeAndFlush(DataUtil.parseConnectFrameModel(code,name,password));
			try {
				// The result is read afterwards through isConnectDeviceRet.
				connectcl.await(5000, TimeUnit.MILLISECONDS);// 设置超时时间 5s
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ret = true;
		}
		return ret;
	}
	
	public boolean writeDisconnectFrame() {
		boolean ret = false;
		if (channel!= null&&channel.isActive()) {
			channel.writeAndFlush(DataUtil.parseDisConnectFrameModel(code));
			ret = true;
		}
		return ret;
	}
	

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public boolean isAutoConnect() {
		return autoConnect;
	}

	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	/**
	 * Sample sequence: connect, log in, then query the device list, each call blocking until done
	 * or timed out.
	 */
	public static void main(String[] args) {
		CanDriverX.getClients();
		TCPClient client = new TCPClient();
		client.setHost("203.0.113.10");
		client.setPort(8101);
		client.setCode("0001");
		client.setPassword("0000");
		System.out.println(client.connect());
		client.writeLoginFrame();
		client.writeQueryFrame();
		System.out.println("query:");
	}
		
	/**
	 * Blocks the calling thread, which is the event loop thread when reached from channelInactive
	 * through reconnect.
	 */
	public static void delay(int time) {
		try {
			Thread.sleep(time);
			System.out.println("connect....");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static CountDownLatch getLogincl() {
		return logincl;
	}
	

	public static CountDownLatch getConnectcl() {
		return connectcl;
	}

	public static CountDownLatch getQuerycl() {
		return querycl;
	}

	public static boolean isLoginRet() {
		return loginRet;
	}

	public static void setLoginRet(boolean login) {
		loginRet = login;
	}

	public static boolean isConnectDeviceRet() {
		return connectDeviceRet;
	}

	public static void setConnectDeviceRet(boolean connect) {
		connectDeviceRet = connect;
	}
}

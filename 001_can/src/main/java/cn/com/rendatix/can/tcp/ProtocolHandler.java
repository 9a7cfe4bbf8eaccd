/*
 * Acts on decoded frames: login and connect replies set TCPClient's static result flags and
 * release the thread waiting on the matching latch, transfer frames become CAN objects that are
 * sent to the driver or queued, and query replies refill the driver's client list. Losing the
 * channel hands control back to TCPClient.reconnect.
 */
package cn.com.rendatix.can.tcp;

import cn.com.rendatix.can.driver.CanDriverX;
import cn.com.rendatix.can.driver.VCI_CAN_OBJ;
import cn.com.rendatix.can.util.DataUtil;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.List;
import java.util.concurrent.BlockingQueue;

@ChannelHandler.Sharable
public class ProtocolHandler extends ChannelInboundHandlerAdapter implements Tcp2CanConst  {
	
	TCPClient client=null;
	
	public ProtocolHandler(TCPClient client) {
		super();
		this.client=client;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Passes the message further down the pipeline before it is handled here.
		super.channelRead(ctx, msg);
		try {
			if (msg == null) {
				return;
			}
			if (!(msg instanceof FrameModel)) {
				return;
			}
			FrameModel model = (FrameModel) msg;
			// Every frame reaches splitModel, which picks out login, connect, transfer and query.
			splitModel(ctx,model);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void splitModel(ChannelHandlerContext ctx,FrameModel model) {
		// Logout, disconnect and unknown commands fall through without action.
		switch (model.getCmd()) {
			case CMD_LOGIN:{
				// The flag is written before countDown, so the thread returning from await in
				// writeLoginFrame sees it; the latch stays null until the first login request
				// creates it.
				if(model.getAck()==1) {
					TCPClient.setLoginRet(true);
				}else {
					TCPClient.setLoginRet(false);
				}
				if(TCPClient.getLogincl()!=null)
				   TCPClient.getLogincl().countDown();
			}
			break;
			case CMD_CONNECT:{
				if(model.getAck()==1) {
					TCPClient.setConnectDeviceRet(true);
				}else {
					TCPClient.setConnectDeviceRet(false);
				}
				if(TCPClient.getConnectcl()!=null)
				   TCPClient.getConnectcl().countDown();
			}
			break;
			case CMD_TRANSFER:{
				convetObj(model);
			}
			break;
			case CMD_QUERY:{
				convetQuery(model);
				if(TCPClient.getQuerycl()!=null) {
					TCPClient.getQuerycl().countDown();
				}
			}
			break;
		}
	}
	
	private void convetObj(FrameModel model) {
		byte[] data=model.getData();
		if (data == null || data.length <= 22) {
			return;
		}
		// Byte 22 is the seventh payload byte; its high nibble picks the device and the low nibble
		// the CAN channel, so 0x21 gives device 2, channel 1.
		int devindex=(data[22]>>4)&0x0F;
		int canIndex=data[22]&0x0F;
		List<VCI_CAN_OBJ> cans=DataUtil.convetCANObj(model);
		if(cans.size() <= 0) return;
		// When CLIENT equals LOCAL_CLIENT and MODE is 1 the objects are transmitted at once;
		// otherwise they are appended to the cache queue for that device and channel.
		if(CanDriverX.CLIENT==CanDriverX.LOCAL_CLIENT&&CanDriverX.MODE==1) {
			VCI_CAN_OBJ[] vcObjs = cans.toArray(new VCI_CAN_OBJ[0]);
			CanDriverX.TransmitCan(CanDriverX.DEVTYPE, devindex, canIndex, vcObjs, vcObjs.length);
		}else {
			if(cans != null && cans.size()>0) {
				BlockingQueue<VCI_CAN_OBJ> q=CanDriverX.getCache(devindex,canIndex);
				q.addAll(cans);
		    }
		}
	}
	
	private void convetQuery(FrameModel model) {
		// Cleared first, so an empty reply leaves the client list empty.
		CanDriverX.getClients().clear();
		List<String> devices=DataUtil.convetDevices(model);
		if(devices != null && devices.size()>0) {
			CanDriverX.getClients().addAll(devices);
	    }
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if(IdleStateEvent.class.isAssignableFrom(evt.getClass())) {
            IdleStateEvent event = (IdleStateEvent)evt;
            if(event.state()== IdleState.READER_IDLE)
                System.out.println("read idle");
            else if(event.state()==IdleState.WRITER_IDLE)
                System.out.println("write idle");
            else if(event.state()==IdleState.ALL_IDLE) {
            	System.out.println("all idle");
            }	
        }
	}

	/**
	 * Echoes command and VIN with zero length, so the encoder writes no payload.
	 */
	public FrameModel getAck(FrameModel model,byte ack) {
		FrameModel ackModel = new FrameModel();
		ackModel.setCmd(model.getCmd());
		ackModel.setAck(ack);
		ackModel.setVinCode(model.getVinCode());
		ackModel.setLen(0);
		return ackModel;
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if(client!=null)
		   client.reconnect();
	}
	
}

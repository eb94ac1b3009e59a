/*
 * Runs one shared Netty listener on a loopback port that speaks the usbmuxd protocol for the
 * registered iOS devices. Each channel gets a UsbmuxConnection that buffers frames with 16-byte
 * headers. ListDevices and Listen are answered from the registry, which numbers devices by their
 * place from 1. Any other first frame picks a device, pauses reading and opens an agent tunnel on
 * a separate thread. Once the tunnel is up, the buffered bytes, including that frame, go through
 * it, and both directions are copied until either side closes. removeDevice shuts the listener and
 * its event loops when the last device goes.
 */
package daemon.ios.forwarder.netty;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import altavio.RemoteDebuggingSessionWithToken;

import forwarder.BaseForwarder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Serves the local usbmuxd port for every iOS device under remote debugging. Device lists and Listen are
 * answered here; any other first frame picks a device, whose agent tunnel then carries the connection.
 */
public class IosNettyForwarder {
    private static final Logger log = Logger.getLogger(IosNettyForwarder.class);
    private static final IosNettyForwarder INSTANCE = new IosNettyForwarder();
    /**
     * Each header is four little-endian ints: total length, version, message type and tag.
     */
    private static final int HEADER_LENGTH = 16;
    /**
     * Message type for a plist payload, written into every reply header.
     */
    private static final int PLIST_MESSAGE = 8;

    /**
     * Guarded by this object's monitor; a device's DeviceID is its place in this insertion order,
     * counted from 1.
     */
    private final Map<String, RemoteDebuggingSessionWithToken> devices = new LinkedHashMap<>();
    private EventLoopGroup group;
    private Channel serverChannel;

    public static IosNettyForwarder getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String udid, int port, String agentUrl, boolean secured, String token) {
        // Only the first start binds; later calls with another port reuse the open channel.
        if (serverChannel == null) {
            if (group == null) {
                group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
            }
            serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(new UsbmuxConnection());
                    }
                })
                .bind("127.0.0.1", port).syncUninterruptibly().channel();
        }
        // Registering a udid again keeps its place, so the DeviceIDs of other devices do not
        // shift.
        devices.put(udid, new RemoteDebuggingSessionWithToken("ios", null, -1, agentUrl, udid, token, secured));
        log.info("iOS forwarding for device " + udid + " to " + agentUrl);
    }

    public synchronized void removeDevice(String udid) {
        devices.remove(udid);
        // Removing the last device closes the listener, so the next start binds again, possibly on
        // another port.
        if (devices.isEmpty() && serverChannel != null) {
            // the port is free only once the event loop has let go of the channel
            serverChannel.close().syncUninterruptibly();
            // A zero quiet period and a one-second timeout keep the shutdown short.
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
            serverChannel = null;
            group = null;
        }
    }

    /**
     * Copies under the lock so that event-loop threads can iterate over the list without holding
     * it.
     */
    private synchronized List<RemoteDebuggingSessionWithToken> deviceList() {
        return new ArrayList<>(devices.values());
    }

    /**
     * The device a frame is for: the one at the place its DeviceID gives, the one its PairRecordID names, else the first.
     */
    private RemoteDebuggingSessionWithToken pickDevice(NSDictionary message) {
        // With three devices, DeviceID 2 picks the second one registered; DeviceID 0 or 4, or
        // none, falls through to the PairRecordID match, then to the first device, or to null when
        // none is registered.
        List<RemoteDebuggingSessionWithToken> list = deviceList();
        NSObject deviceId = message.get("DeviceID");
        int place = deviceId instanceof NSNumber ? ((NSNumber) deviceId).intValue() : 0;
        if (place >= 1 && place <= list.size()) {
            return list.get(place - 1);
        }
        NSObject pairRecordId = message.get("PairRecordID");
        for (RemoteDebuggingSessionWithToken device : list) {
            // PairRecordID is compared with the udid as a Java object, so only a string equal to
            // the udid matches.
            if (pairRecordId != null && device.getDeviceId().equals(pairRecordId.toJavaObject())) {
                return device;
            }
        }
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Ties a place number to a udid; pickDevice later resolves the same number back to that
     * device.
     */
    private static NSDictionary attached(int deviceId, String udid) {
        NSDictionary properties = new NSDictionary();
        properties.put("DeviceID", deviceId);
        properties.put("SerialNumber", udid);
        properties.put("ConnectionType", "USB");
        NSDictionary message = new NSDictionary();
        message.put("DeviceID", deviceId);
        message.put("MessageType", "Attached");
        message.put("Properties", properties);
        return message;
    }

    private static ByteBuf frame(NSDictionary message, int tag) {
        byte[] body = message.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        ByteBuf frame = Unpooled.buffer(HEADER_LENGTH + body.length);
        // The length covers header and body, so a 300-byte plist gives a first int of 316,
        // followed by version 1, type 8 and the request's tag.
        frame.writeIntLE(HEADER_LENGTH + body.length).writeIntLE(1).writeIntLE(PLIST_MESSAGE).writeIntLE(tag);
        return frame.writeBytes(body);
    }

    private class UsbmuxConnection extends ChannelInboundHandlerAdapter {
        /**
         * Holds bytes that arrive before a tunnel exists.
         */
        private final ByteBuf pending = Unpooled.buffer();
        /**
         * Set on the event loop once the tunnel is open; from then on input is passed through
         * unparsed.
         */
        private Socket tunnel;
        /**
         * Set once a device is chosen, which stops frame parsing while the tunnel opens.
         */
        private boolean routing;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            ByteBuf in = (ByteBuf) msg;
            try {
                if (tunnel != null) {
                    in.readBytes(tunnel.getOutputStream(), in.readableBytes());
                    return;
                }
                pending.writeBytes(in);
            } finally {
                // Released on both paths, because its bytes have been copied out by then.
                in.release();
            }
            // Runs only while a whole frame is buffered; with 20 bytes buffered and a length of
            // 316, it waits for more reads.
            while (!routing && pending.readableBytes() >= HEADER_LENGTH
                && pending.readableBytes() >= pending.getIntLE(pending.readerIndex())) {
                int length = pending.getIntLE(pending.readerIndex());
                // The tag is the fourth header int and is echoed in replies so the client can
                // match them to requests.
                int tag = pending.getIntLE(pending.readerIndex() + 12);
                byte[] body = new byte[length - HEADER_LENGTH];
                pending.getBytes(pending.readerIndex() + HEADER_LENGTH, body);
                // A parse error or a payload that is not a dictionary throws to exceptionCaught,
                // which closes the channel.
                NSDictionary message = (NSDictionary) PropertyListParser.parse(body);
                String type = String.valueOf(message.get("MessageType"));
                List<RemoteDebuggingSessionWithToken> list = deviceList();
                if (type.equals("ListDevices")) {
                    NSArray entries = new NSArray(list.size());
                    for (int i = 0; i < list.size(); i++) {
                        entries.setValue(i, attached(i + 1, list.get(i).getDeviceId()));
                    }
                    NSDictionary reply = new NSDictionary();
                    reply.put("DeviceList", entries);
                    ctx.writeAndFlush(frame(reply, tag));
                } else if (type.equals("Listen")) {
                    NSDictionary result = new NSDictionary();
                    result.put("MessageType", "Result");
                    result.put("Number", 0);
                    ctx.write(frame(result, tag));
                    for (int i = 0; i < list.size(); i++) {
                        ctx.write(frame(attached(i + 1, list.get(i).getDeviceId()), 0));
                    }
                    ctx.flush();
                } else {
                    // The frame is not skipped, so it stays in pending and becomes the tunnel's
                    // first bytes.
                    route(ctx, pickDevice(message));
                    return;
                }
                // Drops only the answered frame, so bytes of a following frame stay for the next
                // round.
                pending.skipBytes(length);
            }
        }

        private void route(ChannelHandlerContext ctx, RemoteDebuggingSessionWithToken target) {
            routing = true;
            // With auto-read off, no new input arrives while tunnel is still null.
            ctx.channel().config().setAutoRead(false);
            if (target == null) {
                ctx.close();
                return;
            }
            // Opened off the event loop because openTunnel blocks on connect, the TLS handshake
            // and the agent's reply.
            Thread opener = new Thread(() -> {
                try {
                    Socket socket = BaseForwarder.openTunnel(null, target.getAgentUrl(), target.isSecured(), target.getDeviceId(), target.getToken());
                    // Hands the socket back to the channel's event loop, so tunnel and pending are
                    // only touched on that thread.
                    ctx.executor().execute(() -> startRelay(ctx, socket));
                } catch (IOException e) {
                    log.warn("Tunnel for iOS device " + target.getDeviceId() + " failed: " + e);
                    // openTunnel has already closed its socket when it throws.
                    ctx.close();
                }
            }, "iOS tunnel " + target.getDeviceId());
            opener.setDaemon(true);
            opener.start();
        }

        private void startRelay(ChannelHandlerContext ctx, Socket socket) {
            // The client may have left while the tunnel was opening; the new socket is then closed
            // unused.
            if (!ctx.channel().isActive()) {
                IOUtils.closeQuietly(socket);
                return;
            }
            tunnel = socket;
            try {
                // Sends the buffered frames, starting with the one that picked the device, before
                // reading resumes.
                pending.readBytes(socket.getOutputStream(), pending.readableBytes());
            } catch (IOException e) {
                ctx.close();
                return;
            }
            // Copies agent-to-client traffic on its own thread; each read is copied before
            // wrapping because the buffer is reused.
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[16384];
                try (InputStream in = socket.getInputStream()) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        ctx.writeAndFlush(Unpooled.wrappedBuffer(Arrays.copyOf(buffer, n)));
                    }
                } catch (IOException e) {
                    log.debug("iOS tunnel ended: " + e);
                } finally {
                    // An end or error on the tunnel closes the client channel too.
                    ctx.close();
                }
            }, "iOS relay " + socket.getRemoteSocketAddress());
            reader.setDaemon(true);
            reader.start();
            // Turned back on only after tunnel is set and pending is flushed, so the bytes keep
            // their order.
            ctx.channel().config().setAutoRead(true);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            // Closing the tunnel makes the reader thread's blocking read fail and end.
            IOUtils.closeQuietly(tunnel);
            pending.release();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.warn("usbmuxd connection failed: " + cause);
            ctx.close();
        }
    }
}

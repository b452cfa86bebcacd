// Stand-in for the sum server that ClientTestSumMulti checks: that server is another program, not
// held by this project. Each connection gets its own thread; every pair of big-endian ints read is
// answered with their sum as one int, and the connection is closed once the client ends its output.
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class SumServer {

    public static void main(String[] args) throws IOException {
        var serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
        serve(serverSocketChannel);
    }

    static void serve(ServerSocketChannel serverSocketChannel) throws IOException {
        while (true) {
            var socketChannel = serverSocketChannel.accept();
            new Thread(() -> answer(socketChannel)).start();
        }
    }

    private static void answer(SocketChannel socketChannel) {
        var receiveBuffer = ByteBuffer.allocate(1024);
        // A full receive buffer holds 128 pairs, whose 128 sums take 512 bytes.
        var sendBuffer = ByteBuffer.allocate(512);
        try (socketChannel) {
            while (socketChannel.read(receiveBuffer) != -1) {
                receiveBuffer.flip();
                while (receiveBuffer.remaining() >= 2 * Integer.BYTES) {
                    sendBuffer.putInt(receiveBuffer.getInt() + receiveBuffer.getInt());
                }
                // compact keeps a pair that arrived only partly until the rest comes.
                receiveBuffer.compact();
                sendBuffer.flip();
                while (sendBuffer.hasRemaining()) {
                    socketChannel.write(sendBuffer);
                }
                sendBuffer.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

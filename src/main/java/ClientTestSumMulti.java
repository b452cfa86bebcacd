/*
 * Stress-tests a server that answers each pair of ints with their sum, using five concurrent
 * clients that each send 500 pairs. In each client, a background sender thread fills sendBuffer
 * with pairs (i, i), writes a random-length prefix every 100 ms, and then shuts down output.
 * Meanwhile the calling thread reads 4-byte answers, checks that answer i equals 2*i, and then
 * expects end of stream. The sender thread alone uses sendBuffer, currentSent and rng, while both
 * threads share the socket. main joins all client threads before reading their results.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Random;

public class ClientTestSumMulti {

    private final SocketChannel socketChannel;
    /**
     * Stays in write mode between calls; 128 bytes hold 16 pairs.
     */
    private final ByteBuffer sendBuffer = ByteBuffer.allocate(128);
    private final ByteBuffer receiveBuffer = ByteBuffer.allocate(1024);
    private final int clientId;
    private final int nbIterations;
    private int currentSent;
    private final Random rng = new Random();

    public ClientTestSumMulti(int clientId, InetSocketAddress serverAddress, int nbIterations) throws IOException {
        this.clientId = clientId;
        this.nbIterations = nbIterations;
        this.socketChannel = SocketChannel.open();
        this.socketChannel.connect(serverAddress);
        this.currentSent = 0;
    }

    private void refillSendBuffer() {
        // Requiring 8 free bytes keeps a pair from being split across refills; with an empty
        // buffer and 500 iterations, pairs 0 through 15 are added.
        while (sendBuffer.remaining() >= 8 && currentSent < nbIterations) {
            sendBuffer.putInt(currentSent);
            sendBuffer.putInt(currentSent);
            currentSent++;
        }
    }

    private boolean doneSending() {
        // Sending is finished only when every pair has been generated and no unsent bytes remain,
        // since send compacts leftovers back to position 0.
        return currentSent == this.nbIterations && sendBuffer.position() == 0;
    }

    private boolean compute() {
        Thread senderThread = new Thread(() -> {
            try {
                while (!this.doneSending()) {
                    refillSendBuffer();
                    send();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                // Half-closing lets the server read end of stream after the last pair while this
                // client can still receive answers.
                this.socketChannel.shutdownOutput();
                System.out.println("Client " +  this.clientId + " : finished writing");
            } catch (IOException e) {
                System.out.println("IOException for client " + this.clientId);
                e.printStackTrace();
            }
        });
        senderThread.start();
        int currentReceive = 0;
        try {
            while (currentReceive < this.nbIterations) {
                if (this.socketChannel.read(this.receiveBuffer) == -1) {
                    System.out.println("Client " +  this.clientId + " : server closed connection before sending all answers");
                    return false;
                }
                this.receiveBuffer.flip();
                // Each answer is one int; an incomplete int stays in the buffer for compact to
                // carry into the next read.
                while (currentReceive < this.nbIterations && receiveBuffer.remaining() >= Integer.BYTES) {
                    // Answer i must equal i + i; for example, the fourth answer (i = 3) must be 6.
                    if (this.receiveBuffer.getInt() != 2 * currentReceive) {
                        System.out.println("Client " +  this.clientId + " : received a bad answer");
                        return false;
                    }
                    currentReceive++;
                }
                this.receiveBuffer.compact();
            }
            System.out.println("Client " +  this.clientId + " : finished receiving");
            System.out.println("Client " +  this.clientId + " : waiting for server to close connection");
            // After all 500 answers, any leftover byte or any further data counts as failure; the
            // server must close, making read return -1.
            if (this.receiveBuffer.position() != 0 || this.socketChannel.read(this.receiveBuffer) != -1) {
                System.out.println();
                return false;
            }
            return true;
        } catch (IOException e) {
            System.out.println("IOException for client " + this.clientId);
            e.printStackTrace();
            return false;
        }
    }

    // Writes only a random prefix of the pending bytes to exercise partial reads on the server
    private void send() throws IOException {
        this.sendBuffer.flip();
        int initialLimit = this.sendBuffer.limit();
        // nextInt(limit + 1) picks from 0 to limit, so a write may send nothing or the whole
        // buffer; with a full buffer it picks from 0 to 128.
        this.sendBuffer.limit(rng.nextInt(initialLimit + 1));
        this.socketChannel.write(this.sendBuffer);
        // The limit is restored before compact so unsent bytes past the random cut are kept for
        // the next send.
        this.sendBuffer.limit(initialLimit);
        this.sendBuffer.compact();
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length != 2) {
            usage();
            return;
        }
        InetSocketAddress serverAddress = new InetSocketAddress(args[0], Integer.parseInt(args[1]));
        int nbClient = 5;
        var threads = new Thread[nbClient];
        var answers = new boolean[nbClient];
        for (int i = 0; i < nbClient; i++) {
            int id = i;
            threads[id] = new Thread(() -> {
                try {
                    var client = new ClientTestSumMulti(id, serverAddress, 500);
                    // Each thread writes only its own slot, and the later join makes these writes
                    // visible to main.
                    answers[id] = client.compute();
                    client.socketChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });

        }
        for (int i = 0; i < nbClient; i++) {
            threads[i].start();
        }
        for (int i = 0; i < nbClient; i++) {
            threads[i].join();
        }
        for (int i = 0; i < nbClient; i++) {
            // A client whose constructor threw leaves its slot at the default false, so it is
            // reported as a failure too.
            if (!answers[i]) {
                System.out.println("Something went wrong !");
                return;
            }
        }
        System.out.println("Everything is OK.");
    }

    private static void usage() {
        System.out.println("ClientTestSumMulti localhost 7777");
    }
}

/*
 * Stand-in for the game's online score server, which is not to be had: a small HTTP server on
 * localhost that reads the requests GameCanvas.sendScore posts, keeps the posted scores in memory
 * per score group and answers with the best of that group, as sendScore reads it.
 * Run: java stubs/ScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
    // the request's name and value pairs come masked with this key, past the header
    static final byte[] KEY = "SCORE_KEY_PLACEHOLDER".getBytes();
    static final Map<String, List<String[]>> groups = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] data = exchange.getRequestBody().readAllBytes();
            // header: action, portal code, game code
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int action = in.readInt();
            in.readUTF();
            in.readUTF();
            int header = data.length - in.available();
            for (int i = header; i < data.length; i++)
                data[i] ^= KEY[i % KEY.length];
            // in reads on from the unmasked bytes
            Map<String, String> request = new HashMap<>();
            while (in.available() > 0)
                request.put(in.readUTF(), in.readUTF());

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            synchronized (groups)
            {
                // action 1 posts a score; any action gets the list back
                if (action == 1)
                    groups.computeIfAbsent(request.get("scoreGroup"), g -> new ArrayList<>())
                        .add(new String[] {request.get("playerName"), request.get("score")});
                String group = request.get("ap-returnScoreGroup");
                List<String[]> scores = new ArrayList<>(groups.getOrDefault(group, new ArrayList<>()));
                scores.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
                int count = Math.min(scores.size(), Integer.parseInt(request.get("ap-numReturnedScores")));
                // time, type 1 (a list), status 0, the group, then the names and values
                out.writeLong(System.currentTimeMillis());
                out.writeInt(1);
                out.writeInt(0);
                out.writeUTF(group);
                out.writeInt(count);
                for (String[] score : scores.subList(0, count))
                {
                    out.writeUTF(score[0]);
                    out.writeUTF(score[1]);
                }
            }
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
        System.out.println("Score server on localhost:" + args[0]);
    }
}

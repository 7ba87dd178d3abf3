package valvadex.agent.data;

import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.TagCountPack;

/**
 * Stand-in for the agent's sender: instead of sending a pack to the collector server, it writes it
 * as one line to standard output.
 */
public class DataPackSender {

    public static void send(TagCountPack pack) {
        System.out.println("[Pack] " + pack.category + " tags=" + pack.tags + " fields=" + pack.fields);
    }

    public static void sendLogSink(LogSinkPack pack, boolean flush) {
        String content = pack.content == null ? "" : pack.content.replace("\n", "\\n");
        System.out.println("[LogSink] " + pack.category + " tags=" + pack.tags + " fields=" + pack.fields
                + " content=" + content);
    }
}

package valvadex.lang.pack;

import valvadex.lang.value.MapValue;

/**
 * Stand-in for the agent: a log line of tags, fields and text content under a category.
 */
public class LogSinkPack {
    public String category;
    public long time;
    public MapValue tags = new MapValue();
    public MapValue fields = new MapValue();
    public String content;
}

/*
 * Holds the flags, presentation timestamp and byte size of one encoded video frame, recorded while
 * encoding and read back later to cut the raw stream into samples.
 */
package d.k.a.encoder;

public class SampleInfo {

    public int flags;
    /**
     * Microseconds, copied from the codec's presentationTimeUs.
     */
    public long timestamp;
    public int size;

    public int getFlags() {
        return flags;
    }

    /**
     * @return 该包第一帧的时间戳
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return 该包的字节大小
     */
    public int getSize() {
        return size;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSize(int size) {
        this.size = size;
    }
}

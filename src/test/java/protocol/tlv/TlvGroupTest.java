package protocol.tlv;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TlvGroupTest {

    @Test
    public void groupEncodesTagLengthAndPaddedChildren() {
        TlvGroup group = new TlvGroup(Arrays.<TlvItem>asList(
                new TlvValue("1", "3E7"), new TlvValue("C2", "4142")), "E0");
        assertEquals("E00801" + "0203E7" + "C2024142", group.encode());
        assertEquals("", new TlvGroup(Arrays.<TlvItem>asList(), "E0").encode());
    }
}

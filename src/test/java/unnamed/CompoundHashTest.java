/*
 * Expects CompoundHash to accept one post for two hashes and return those hashes unchanged. With
 * one post and one hash, it must throw IllegalArgumentException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CompoundHashTest {
    @Test
    public void takesOnePostFewerThanHashes() {
        List<List<String>> posts = Collections.singletonList(Arrays.asList("p"));
        CompoundHash hash = new CompoundHash(posts, Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("a", "b"), hash.getHashes());
        try {
            // The empty catch lets the expected exception pass; if the constructor returns
            // instead, fail ends the test.
            new CompoundHash(posts, Arrays.asList("a"));
            fail("one post for one hash was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}

/*
 * Keeps n hashes paired with n-1 post lists, checking at construction that the counts line up and
 * handing both out as read-only views over the stored lists.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public class CompoundHash {
    private final List<List<String>> posts;
    private final List<String> hashes;
    
    public CompoundHash(List<List<String>> posts,
    			        List<String> hashes) {
    	// Example: three hashes need exactly two post lists; a null list fails here with a
    	// NullPointerException.
    	if (posts.size() != hashes.size() - 1) {
    		throw new IllegalArgumentException("Number of posts need to be n-1 for n hashes in CompoundHash");
    	}
    	this.posts = posts;
    	this.hashes = hashes;
    }
    
    public List<String> getHashes() {
        return Collections.unmodifiableList(hashes);
    }
    
    public List<List<String>> getPosts() {
        return Collections.unmodifiableList(posts);
    }
}

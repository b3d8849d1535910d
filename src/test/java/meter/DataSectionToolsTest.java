/*
 * Checks that get splits a 10-item JSON array into chunks of 3, with the single remaining item in
 * the last chunk.
 */
package meter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataSectionToolsTest {

	@Test
	public void splitsTenItemsIntoChunksOfThree() {
		assertEquals("[[1,2,3],[4,5,6],[7,8,9],[10]]", new DataSectionTools().get("[1,2,3,4,5,6,7,8,9,10]", 3).toString());
	}
}

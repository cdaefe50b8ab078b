package cn.telnolio.telnolio.task.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AsyncTaskResultTest {
	@Test
	public void errorFollowsTheFactoryNotTheMessage() {
		// Tasks make their error results with a null message.
		assertTrue(AsyncTaskResult.createErrorResult(null, null).isError());
		assertFalse(AsyncTaskResult.createNormalResult(null).isError());
	}
}

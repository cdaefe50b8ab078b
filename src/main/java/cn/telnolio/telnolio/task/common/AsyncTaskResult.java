package cn.telnolio.telnolio.task.common;

/**
 * Outcome of a task's background work: either its content or an error. Whether it is an error
 * follows from the factory that made it, since tasks pass a null message to createErrorResult.
 */
public class AsyncTaskResult<T> {

	private final boolean mError;
	private final T mContent;
	private final String mErrorMsg;
	private final Throwable mThrowable;

	private AsyncTaskResult(boolean error, T content, String errorMsg, Throwable throwable) {
		mError = error;
		mContent = content;
		mErrorMsg = errorMsg;
		mThrowable = throwable;
	}

	public static <T> AsyncTaskResult<T> createNormalResult(T content) {
		return new AsyncTaskResult<T>(false, content, null, null);
	}

	public static <T> AsyncTaskResult<T> createErrorResult(String errorMsg, Throwable throwable) {
		return new AsyncTaskResult<T>(true, null, errorMsg, throwable);
	}

	public boolean isError() {
		return mError;
	}

	public T getContent() {
		return mContent;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	public Throwable getThrowable() {
		return mThrowable;
	}
}

/*
 * Runnable that writes one key/value pair to the database obtained through its ResultHost, passing
 * the shared AtomicReference and the flush flag to write.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class WriteTask implements Runnable
{
	public final AtomicReference resultRef;
	public final String key;
	public final String value;
	public final boolean flush;

	public final ResultHost outer;

	@Override
	public final void run()
	{
		// The database is looked up when the task runs, not when it is constructed.
		WritableDB database = outer.service.getDatabase();
		database.write(resultRef, null, key, value, flush);
	}

	public WriteTask(ResultHost outer, AtomicReference resultRef, String unusedName, String key, String value, boolean flush)
	{
		this.outer = outer;
		this.resultRef = resultRef;
		this.key = key;
		this.value = value;
		this.flush = flush;
	}
}

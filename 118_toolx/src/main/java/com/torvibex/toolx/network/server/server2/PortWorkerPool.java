package com.torvibex.toolx.network.server.server2;

import java.util.ArrayList;

/**
 * The workers of a port server. Workers are started on demand, up to the maximum; a connection
 * stays with the worker it was first given to, so that its requests are processed in order.
 */
final class PortWorkerPool
{
	/**
	 * The server.
	 */
	private final PortServer2 server;

	/**
	 * The maximum number of workers.
	 */
	private final int maxWorkerCount;

	/**
	 * The started workers.
	 */
	private final ArrayList<PortWorker> workers;

	/**
	 * Construct.
	 *
	 * @param server The server.
	 * @param maxWorkerCount The maximum number of workers.
	 */
	PortWorkerPool(PortServer2 server,int maxWorkerCount)
	{
		this.server = server;
		this.maxWorkerCount = maxWorkerCount;
		workers = new ArrayList<>();
	}

	/**
	 * Queue a connection that has input for a worker.
	 *
	 * @param connection The connection.
	 *
	 * @return false if the connection is rejected because the maximum number of pending tasks is reached.
	 */
	final synchronized boolean addConnection(PortConnection connection)
	{
		PortWorker worker = connection.worker;
		if (worker == null){
			// A new connection is refused when the pending limit (0 is no limit) is reached.
			int maxPending = server.getMaximumPendingTaskCount();
			if (maxPending > 0 && getPendingTaskCount() >= maxPending)
				return false;
			worker = selectWorker();
			connection.worker = worker;
		}
		return worker.enqueue(connection);
	}

	/**
	 * Select an idle worker, else start a new one, else take the one with the shortest queue.
	 */
	private PortWorker selectWorker()
	{
		for (PortWorker worker : workers)
			if (!worker.isBusy() && worker.queueSize() == 0)
				return worker;

		if (workers.size() < maxWorkerCount){
			int index = workers.size();
			PortWorker worker = new PortWorker(server,index,server.getName() + ":" + index,0);
			workers.add(worker);
			return worker;
		}

		PortWorker best = workers.get(0);
		for (PortWorker worker : workers)
			if (worker.queueSize() < best.queueSize())
				best = worker;
		return best;
	}

	/**
	 * Get the maximum number of workers.
	 */
	final int getMaximumWorkerCount()
	{
		return maxWorkerCount;
	}

	/**
	 * Get the number of started workers.
	 */
	final synchronized int getWorkerCount()
	{
		return workers.size();
	}

	/**
	 * Get the number of workers processing a connection.
	 */
	final synchronized int getBusyWorkerCount()
	{
		int count = 0;
		for (PortWorker worker : workers)
			if (worker.isBusy())
				count++;
		return count;
	}

	/**
	 * Get the number of queued connections of all workers.
	 */
	final synchronized int getPendingTaskCount()
	{
		int count = 0;
		for (PortWorker worker : workers)
			count += worker.queueSize();
		return count;
	}

	/**
	 * Stop all workers.
	 */
	final synchronized void stopAll()
	{
		for (PortWorker worker : workers)
			worker.stop();
		workers.clear();
	}
}

/*
 * Tracks many named tasks at once. Each transition method sets the task's current TaskState and
 * appends a timestamped record to that task's timeline, while info and error text sit in their own
 * maps keyed by task name. Readers ask for the current state, the whole timeline, the minutes
 * spent in the current state, or an overall percentage of finished tasks. Every map is a
 * ConcurrentHashMap and every timeline a CopyOnWriteArrayList, so a null task name or null text
 * throws NullPointerException.
 */
package oracle.upgrade.autoupgrade.utils.dbstate.stage;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.upgrade.autoupgrade.utils.ux.Record;

public class ComposedState implements Quantifiable, Serializable
{
	private static final long serialVersionUID = -4291706498090221038L;
	//Current state per task
	private final Map<String, TaskState> execState;

	//Execution timeline per task, allow the registry of all execution steps per task
	private final Map<String, List<Record<TaskState,LocalDateTime>>> execTimes;
	//Informational data associated to task
	private final Map<String, String> execInfo;
	//Error data associated to task
	private final Map<String, String> execError;
	
	public ComposedState()
	{
		this.execState = new ConcurrentHashMap<>();
		this.execTimes = new ConcurrentHashMap<>();
		this.execInfo = new ConcurrentHashMap<>();
		this.execError = new ConcurrentHashMap<>();
	}

	/**
	 * Creates the task's timeline on first use, appends the new state stamped with the current
	 * time, and returns that same list, which the callers store back under the task.
	 */
	private List<Record<TaskState,LocalDateTime>> addTime(final String task, final TaskState newState)
	{
		final List<Record<TaskState,LocalDateTime>> list = execTimes.computeIfAbsent(task, k -> new CopyOnWriteArrayList<>());
		list.add(Record.newInstance(newState, LocalDateTime.now()));

		return list;
	}

	public void updateError(final String task, final String error)
	{
		this.execError.put(task, error);
	}
	
	public Optional<String> getTaskError(final String task)
	{
		if(!execError.containsKey(task))
			return Optional.empty();
		
		return Optional.of(this.execError.get(task));
	}

	public void updateInfo(final String task, final String info)
	{
		this.execInfo.put(task, info);
	}
	
	public Optional<String> getTaskInfo(final String task)
	{
		if(!execInfo.containsKey(task))
			return Optional.empty();
		
		return Optional.of(this.execInfo.get(task));
	}

	/**
	 * The transition methods check no order, so any state may follow any other; each call adds one
	 * more record to the timeline.
	 */
	public void queueTask(final String task)
	{
		execState.put(task, TaskState.QUEUED);
		execTimes.put(task, addTime(task, TaskState.QUEUED));
	}
	
	public void startTask(final String task)
	{
		execState.put(task, TaskState.STARTED);
		execTimes.put(task, addTime(task, TaskState.STARTED));
	}
	
	public void skipTask(final String task)
	{
		execState.put(task, TaskState.SKIPPED);
		execTimes.put(task, addTime(task, TaskState.SKIPPED));
	}
	
	public void endTask(final String task)
	{
		execState.put(task, TaskState.FINISHED);
		execTimes.put(task, addTime(task, TaskState.FINISHED));
	}
	
	public void errorTask(final String task)
	{
		execState.put(task, TaskState.ERROR);
		execTimes.put(task, addTime(task, TaskState.ERROR));
	}
	
	/**
	 * Returns the stored timeline itself, not a copy, so later transitions show up in it;
	 * iterating it walks a snapshot.
	 */
	public List<Record<TaskState,LocalDateTime>> taskStates(final String task)
	{
		if(!execTimes.containsKey(task))
			return Collections.emptyList();
		
		return execTimes.get(task);
	}
	
	/**
	 * Copies the keys of the timeline map; ConcurrentHashMap gives no insertion order.
	 */
	public List<String> tasksList()
	{
		return new ArrayList<>(execTimes.keySet());
	}

	public Optional<TaskState> taskState(final String task)
	{
		if(!execState.containsKey(task))
			return Optional.empty();
		
		return Optional.of(execState.get(task));
	}
	
	public Optional<Long> elapsedTimeInCurrentState(final String task)
	{
		if(!execTimes.containsKey(task))
			return Optional.empty();
		
		final List<Record<TaskState, LocalDateTime>> times = execTimes.get(task);
		// Uses the first record matching the current state, so after STARTED, ERROR, STARTED the
		// count runs from the first STARTED. until truncates, so a state entered 59.5 minutes ago
		// gives 59.
		for(Record<TaskState, LocalDateTime> record : times)
		{
			if(record.key()==execState.get(task)) {
				final long minutes = record.value().until(LocalDateTime.now(), ChronoUnit.MINUTES);
				return Optional.of(minutes);
			}
		}
		
		return Optional.empty();
	}
	
	@Override
	public int getProgress() {
		// Only tasks with a current state are counted. With 3 of 4 tasks FINISHED, ERROR or
		// SKIPPED, 3.0/4*100 rounds to 75. With no tasks, 0.0/0.0 is NaN and Math.round returns 0.
		final double totaltasks= execState.size();
		final double done = execState.entrySet().stream()
				.filter(task -> task.getValue()==TaskState.ERROR
				|| task.getValue()==TaskState.FINISHED
				|| task.getValue()==TaskState.SKIPPED)
				.count();
		return (int)Math.round(done/totaltasks*100);
	}

	/**
	 * Progress is always derived from task states, so a set value would be ignored.
	 */
	@Override
	public void updateProgress(int progress) {
		// not needed in this implementation
	}
}

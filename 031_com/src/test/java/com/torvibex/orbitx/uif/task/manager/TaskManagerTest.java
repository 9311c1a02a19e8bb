/*
 * Drives a TaskManager through its Swing tab and through direct calls, with one registered
 * listener acting as the extension for delivery tasks. Before each test, the user data path is
 * mapped onto a fresh temp folder and the manager is built. The listener records each started id,
 * throws for extension "broken", and reports progress from 0 to 100. For "slow" it holds at 50 %
 * and releases a latch until it is cancelled. Tests wait on that latch, then poll with waitFor,
 * which flushes the event queue between checks, before reading table cells, the progress bar or
 * task states. The started list and the latch belong to each test instance.
 */
package com.torvibex.orbitx.uif.task.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The task manager runs the saved tasks through the extension that knows their type, shows the
 * progress of the running task in its tab, and stops them on request. The tasks are saved under a
 * user data folder of the test.
 */
class TaskManagerTest {

    /**
     * A new folder for each test; open() maps the user data path onto it, and task() puts each
     * task's file in it.
     */
    @TempDir
    Path dir;

    private TaskManager manager;
    /** Tasks the listener has started, by id. */
    private final List<String> started = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counted down once by a slow delivery at position 50, so a test can wait until a task is
     * stuck mid-way before stopping it.
     */
    private final CountDownLatch halfway = new CountDownLatch(1);

    @BeforeEach
    void open() {
        // Mapped before the manager is created, so the user data folder the tasks are saved under
        // is this test's temp folder; close() removes the mapping again.
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        manager = new TaskManager();
        /* The delivery extension: reports to the monitor, holds at 50 % until cancelled. */
        manager.addTaskListener(new ITaskListener() {
            @Override
            public String getLabel(ProcessTask task) {
                // Only delivery tasks get a label, and other types get null; the first test reads
                // "Planned" back from the table's third column.
                return TaskSeriesManager.TYPE_DELIVERY.equals(task.getTaskType()) ? "Planned" : null;
            }

            @Override
            public void processTask(ProcessTask task) {
                // Other types are ignored here, so no extension handles them; the second test
                // expects such a task to end as failed.
                if (!TaskSeriesManager.TYPE_DELIVERY.equals(task.getTaskType())) {
                    return;
                }
                // Recorded before the broken check, so a task that throws still appears in the
                // started list.
                started.add(task.getTaskId());
                if (task.getExtension().equals("broken")) {
                    throw new IllegalStateException("Broken delivery");
                }
                ProgressMonitor monitor = task.getProgressMonitor();
                monitor.newTask("Delivering", 0, 100);
                // Leaves the loop as soon as cancelling is asked for; positions run 0 to 100,
                // within the range given to newTask.
                for (int i = 0; i <= 100 && !monitor.shouldCancel(); i++) {
                    monitor.position(i);
                    // A slow task releases the latch at position 50, then polls every 10 ms until
                    // the manager cancels it, so its bar stays at 50 %.
                    if (i == 50 && task.getExtension().equals("slow")) {
                        halfway.countDown();
                        while (!monitor.shouldCancel()) {
                            sleep(10);
                        }
                    }
                }
                // A cancelled task is not marked ready; the tests expect the manager to show it as
                // cancelled instead.
                if (!monitor.shouldCancel()) {
                    task.setProgress(TaskSeriesManager.PROGRESS_READY);
                }
            }

            @Override
            public void removeTask(ProcessTask task) {
            }
        });
    }

    @AfterEach
    void close() {
        Settings.clearMetaMapping("<USERDATAPATH>");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapped unchecked because processTask declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth-first search that tests the root before its children and visits children in order;
     * returns the first match or null, and callers cast the result without a null check.
     */
    private static Component find(Component root, Predicate<Component> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                Component found = find(child, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls at most 200 times, each time running an empty task on the event thread so pending
     * Swing updates are done, then sleeping 25 ms, which gives about 5 s; the last assertTrue
     * fails the test if the condition never held. The Void argument is always null.
     */
    private void waitFor(Predicate<Void> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.test(null); i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(25);
        }
        assertTrue(condition.test(null));
    }

    private void click(String text) throws Exception {
        // Runs on the event thread; if no button has that text, find returns null and the cast
        // call throws, and invokeAndWait passes that on as an exception from click.
        SwingUtilities.invokeAndWait(() -> ((JButton) find(manager.getMainComponent(),
                c -> c instanceof JButton && text.equals(((JButton) c).getText()))).doClick());
    }

    private ProcessTask task(String id, String extension) {
        // A delivery task with the given id and extension, a file named after the id in the temp
        // folder, and a fixed time string in the day-month-year hour:minute form the table shows.
        return new ProcessTask(new ImportTask(id, extension, TaskSeriesManager.TYPE_DELIVERY,
                dir.resolve(id + ".xml").toString(), "01-01-2024 10:00"));
    }

    @Test
    void aSavedTaskRunsFromTheTabWithItsProgressAndStops() throws Exception {
        // Extension "slow" makes the listener hold at 50 %; the returned id is compared with the
        // started list at the end.
        String id = manager.saveTask("slow", TaskSeriesManager.TYPE_DELIVERY, dir.resolve("project.xml").toString(),
                null, new Date());
        // An empty event-thread call lets the queued table updates finish before the table is
        // read.
        SwingUtilities.invokeAndWait(() -> { });
        JTable table = (JTable) find(manager.getMainComponent(), c -> c instanceof JTable);
        assertEquals(1, table.getRowCount());
        // Column 1 joins the type name with the file name of the path.
        assertEquals("Delivery 'project.xml'", table.getValueAt(0, 1));
        assertEquals("Planned", table.getValueAt(0, 2));

        /* Check the task, run it; its bar shows how far it is. */
        SwingUtilities.invokeAndWait(() -> table.setValueAt(Boolean.TRUE, 0, 0));
        click("Run Selected Tasks");
        // Blocks until the listener is mid-way; 10 s guards against a run that never starts.
        assertTrue(halfway.await(10, TimeUnit.SECONDS));
        waitFor(v -> {
            JProgressBar bar = (JProgressBar) find(manager.getMainComponent(), c -> c instanceof JProgressBar);
            // Position 50 of 100 shows as bar value 500, so the bar runs to 1000, ten steps a
            // percent; its text joins the monitor's task name with the percentage.
            return bar != null && bar.getValue() == 500 && "Delivering 50%".equals(bar.getString());
        });
        // Column 3 holds the progress state, which is importing while the task runs.
        assertEquals(TaskSeriesManager.PROGRESS_IMPORTING, table.getValueAt(0, 3));

        click("Stop");
        // Stop sets the cancel flag, the slow loop ends, and only once the manager stops running
        // is the state read.
        waitFor(v -> !manager.isRunning());
        assertEquals(TaskSeriesManager.PROGRESS_CANCELLED, table.getValueAt(0, 3));
        // Only the one saved task was ever started.
        assertEquals(Arrays.asList(id), started);
    }

    @Test
    void aStopCancelsTheRunningTaskAndSkipsTheWaitingOnes() throws Exception {
        ProcessTask slow = task("1", "slow");
        ProcessTask next = task("2", "fast");
        // Runs the tasks directly, without the tab, with an empty callback; true means the run was
        // accepted.
        assertTrue(manager.runTasks(Arrays.asList(slow, next), () -> { }));
        assertTrue(halfway.await(10, TimeUnit.SECONDS));
        // While the first task runs, the next one is waiting.
        assertEquals(TaskSeriesManager.PROGRESS_WAITING, next.getProgress());
        manager.stopTasks();
        waitFor(v -> !manager.isRunning());
        assertEquals(TaskSeriesManager.PROGRESS_CANCELLED, slow.getProgress());
        // The waiting task is cancelled without starting, as the started list below shows.
        assertEquals(TaskSeriesManager.PROGRESS_CANCELLED, next.getProgress());
        assertEquals(Arrays.asList("1"), started);

        /* A new run starts clean: done, failed with no extension for the type, error when it throws. */
        ProcessTask done = task("3", "fast");
        ProcessTask unknown = new ProcessTask(new ImportTask("4", "x", TaskSeriesManager.TYPE_RAILS,
                dir.resolve("rails.xml").toString(), "01-01-2024 10:00"));
        ProcessTask broken = task("5", "broken");
        // After a stop, the same manager accepts a new run.
        assertTrue(manager.runTasks(Arrays.asList(done, unknown, broken), () -> { }));
        waitFor(v -> !manager.isRunning());
        assertEquals(TaskSeriesManager.PROGRESS_DONE, done.getProgress());
        assertEquals(TaskSeriesManager.PROGRESS_FAILED, unknown.getProgress());
        // The exception from the broken extension ends as error, a different state from the failed
        // one given to the task no extension handled.
        assertEquals(TaskSeriesManager.PROGRESS_ERROR, broken.getProgress());
    }

    @Test
    void aTaskSavedInTheAfternoonShowsItsHour() throws Exception {
        // 14:30 local time; the cell below must show 14:30, so column 4 shows the saved time on a
        // 24-hour clock.
        Date afternoon = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30).getTime();
        manager.saveTask("fast", TaskSeriesManager.TYPE_DELIVERY, dir.resolve("project.xml").toString(),
                null, afternoon);
        SwingUtilities.invokeAndWait(() -> { });
        JTable table = (JTable) find(manager.getMainComponent(), c -> c instanceof JTable);
        assertEquals("05-03-2024 14:30", table.getValueAt(0, 4));
    }
}

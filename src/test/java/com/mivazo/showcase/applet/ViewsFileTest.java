/*
 * Tests the Views menu when views are kept as files named sc_NAME.xml in the working folder
 * instead of cookies. A fixture built with false opens the showcase, then the helpers shared from
 * ViewsTest save a view through the program's dialog, poll the file persistence manager until the
 * view is written, and click entries of the Views submenus. One test also checks the queue that
 * the writes go through, and another restarts the fixture to see the Default view restored.
 */
package com.mivazo.showcase.applet;

import static com.mivazo.showcase.applet.ShowcaseFixture.waitFor;
import static com.mivazo.showcase.applet.ViewsTest.clickView;
import static com.mivazo.showcase.applet.ViewsTest.saveAs;
import static com.mivazo.showcase.applet.ViewsTest.waitForStored;
import static com.mivazo.showcase.applet.ViewsTest.waitForTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivazo.showcase.applet.persitance.PersistanceManager;
import com.mivazo.showcase.applet.persitance.PersistanceManagerFileImpl;
import com.mivazo.showcase.applet.utils.wigets.SerializedRunnableQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Views menu without JavaScript (file page): views kept in files sc_NAME.xml
 * in the working folder.
 */
public class ViewsFileTest {

	private ShowcaseFixture f;
	/**
	 * Reads back what the program wrote, so a test can wait for the stored view instead of
	 * sleeping.
	 */
	private final PersistanceManager files = new PersistanceManagerFileImpl();

	@Before
	public void start() throws Exception {
		// A fresh fixture for each test, built with false so views go to files rather than
		// cookies.
		f = new ShowcaseFixture(false);
	}

	@After
	public void stop() throws Exception {
		f.close();
		// The view files outlive the fixture, so they are deleted here so that the next test or
		// run starts without them.
		new File("sc_FileView.xml").delete();
		new File("sc_Default.xml").delete();
	}

	@Test
	public void saveViewAsLoadViewAndDeleteViewWorkOnFiles() throws Exception {
		f.open("Pie", "Sales by region");
		f.open("Series", "Sales by quarter");
		saveAs(f, "FileView");
		waitForStored(files, "FileView");
		assertTrue(new File("sc_FileView.xml").exists());

		clickView(f, "Load view", "FileView");
		// Loading adds a second tab, selected and named after the view, that holds the two saved
		// charts.
		waitForTab(f, 2, "FileView", 2);

		clickView(f, "Delete view", "FileView");
		// Deletion happens in the background, so the test polls for the file to be gone before it
		// checks the key list.
		waitFor("the file deleted", () -> !new File("sc_FileView.xml").exists());
		assertFalse(files.getKeys().contains("FileView"));
	}

	@Test
	public void theWritingQueueDoesItsWorkInTheOrderAsked() throws Exception {
		SerializedRunnableQueue queue = new SerializedRunnableQueue();
		// Synchronized because the queue may call the runnables from a thread other than the
		// test's.
		List<Integer> done = Collections.synchronizedList(new ArrayList<Integer>());
		for (int i = 0; i < 1000; i++) {
			final int n = i;
			queue.add(() -> done.add(n));
		}
		// Adding returns before the work is done, so the test waits for all 1000 entries and then
		// checks that entry i holds i.
		waitFor("all done", () -> done.size() == 1000);
		for (int i = 0; i < 1000; i++) {
			assertEquals(i, done.get(i).intValue());
		}
	}

	@Test
	public void theDefaultViewComesBackInTheFirstTabAfterARestart() throws Exception {
		f.open("Pie", "Sales by region");
		f.click("Views", "Set as Default");
		waitForStored(files, "Default");

		f.close();
		// The new fixture reads the view files left in the working folder, so the saved Default
		// view must reappear as the only tab.
		f = new ShowcaseFixture(false);
		waitFor("the Default view in the first tab", () -> f.tabs().getTabCount() == 1
			&& "Default".equals(f.tabs().getTitleAt(0)) && f.frames().length == 1);
	}
}

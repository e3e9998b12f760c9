/*
 * Daemon thread that, after a 200 ms delay, posts a step to the JavaFX application thread every 40
 * ms, moving the table's vertical scroll bar by 0.01 in the direction of the current mode.
 * scrollUp and scrollDown switch the mode; stopScrolling also clears the running flag, ending the
 * loop and so the thread.
 */
package de.bratator.controller;

import javafx.application.Platform;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableView;

class AutoScrollableTableThread extends Thread {

	private volatile boolean running = true;
	private SetupController.ScrollMode scrollMode = SetupController.ScrollMode.NONE;
	private ScrollBar verticalScrollBar = null;

	public AutoScrollableTableThread(TableView table) {
		super();
		setDaemon(true);

		// If the table's skin has no vertical scroll bar yet, this stays null and each step does
		// nothing.
		verticalScrollBar = (ScrollBar) table.lookup(".scroll-bar:vertical");
	}

	@Override
	public void run() {
		try {
			sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		while (running) {
			Platform.runLater(() -> {
				if (verticalScrollBar != null && scrollMode == SetupController.ScrollMode.UP) {
					verticalScrollBar.setValue(verticalScrollBar.getValue() - 0.01);
				}
				else if (verticalScrollBar != null && scrollMode == SetupController.ScrollMode.DOWN) {
					verticalScrollBar.setValue(verticalScrollBar.getValue() + 0.01);
				}
			});
			try {
				sleep(40);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	public void scrollUp() {
		scrollMode = SetupController.ScrollMode.UP;
		running = true;
	}

	public void scrollDown() {
		scrollMode = SetupController.ScrollMode.DOWN;
		running = true;
	}

	public void stopScrolling() {
		running = false;
		scrollMode = SetupController.ScrollMode.NONE;
	}
}

package de.bratator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Startet das Programm für die Tests einmal je JVM so, wie main und launch es tun, und führt Code im
 * FX-Thread aus.
 */
public final class Programm {

	private static BrataTor app;
	private static final List<Antwort> offen = new CopyOnWriteArrayList<>();

	private Programm() {
	}

	public static synchronized BrataTor start() throws Exception {
		if (app == null) {
			Method settings = BrataTor.class.getDeclaredMethod("getSettings");
			settings.setAccessible(true);
			settings.invoke(null);
			CountDownLatch started = new CountDownLatch(1);
			Platform.startup(started::countDown);
			started.await();
			Platform.setImplicitExit(false);
			app = hinterHinweis(() -> {
				BrataTor a = new BrataTor();
				a.start(new Stage());
				return a;
			});
		}
		return app;
	}

	/**
	 * Startet das Programm neu, wie die Einstellungen es tun.
	 */
	public static void neustart(BrataTor app) throws Exception {
		hinterHinweis(() -> {
			app.reinitialize();
			return null;
		});
	}

	/**
	 * Ein Start zeigt jedes 25. Mal den Hinweis der Demoversion; der Test beantwortet ihn mit Nein.
	 */
	private static <T> T hinterHinweis(Callable<T> start) throws Exception {
		Antwort hinweis = antworte(ButtonData.NO);
		try {
			return fx(start);
		} finally {
			hinweis.abgebrochen = true;
			offen.remove(hinweis);
		}
	}

	public static <T> T fx(Callable<T> code) throws Exception {
		FutureTask<T> task = new FutureTask<>(code);
		Platform.runLater(task);
		return task.get(120, TimeUnit.SECONDS);
	}

	public static void fxRun(Runnable code) throws Exception {
		fx(() -> {
			code.run();
			return null;
		});
	}

	/**
	 * Liest ein privates Feld, auch aus einer Oberklasse, z. B. einen Controller der Anwendung.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T feld(Object o, String name) {
		try {
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return (T) f.get(o);
					}
				}
			}
			throw new NoSuchFieldException(name);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Ruft einen Handler auf, wie FXML ihn an seine Schaltfläche bindet.
	 */
	public static void handler(Object controller, String name) throws Exception {
		Method m = controller.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		fx(() -> m.invoke(controller));
	}

	/**
	 * Beantwortet den nächsten Dialog, der sich öffnet, mit der Schaltfläche dieser Art und gibt
	 * seinen Text zurück (über das Feld text des Rückgabewerts, sobald beantwortet).
	 */
	public static Antwort antworte(ButtonData data) {
		Antwort antwort = new Antwort();
		offen.add(antwort);
		Thread t = new Thread(() -> {
			while (antwort.text == null && !antwort.abgebrochen) {
				try {
					Thread.sleep(100);
					fxRun(() -> {
						for (Window w : Window.getWindows()) {
							if (antwort.text == null && w.isShowing() && w.getScene() != null
									&& w.getScene().getRoot() instanceof DialogPane pane) {
								for (ButtonType type : pane.getButtonTypes()) {
									if (type.getButtonData() == data) {
										antwort.titel = ((Stage) w).getTitle();
										antwort.text = pane.getContentText() == null ? "" : pane.getContentText();
										((Button) pane.lookupButton(type)).fire();
										return;
									}
								}
							}
						}
					});
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return antwort;
	}

	public static class Antwort {
		public volatile String titel;
		public volatile String text;
		volatile boolean abgebrochen;
	}

	/**
	 * Nach jedem Test beantwortet keine offene Antwort mehr den Dialog eines späteren Tests
	 * (eingetragen über META-INF/services und junit-platform.properties).
	 */
	public static class Aufräumen implements AfterEachCallback {
		@Override
		public void afterEach(ExtensionContext context) {
			offen.forEach(a -> a.abgebrochen = true);
			offen.clear();
		}
	}
}

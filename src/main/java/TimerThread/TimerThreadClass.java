package TimerThread;

import com.torvenor.log.TorveNorLogFactory;

import java.util.Date;

import org.apache.commons.logging.Log;

/**
 * Timer: enquanto ativo, escreve a hora no log de 10 em 10 segundos.
 */
public class TimerThreadClass implements Runnable {

	/**
	 * Volatile so that a change made by setRunning on another thread is seen by the loop without
	 * any locking.
	 */
	private volatile boolean running = false;

	private Log log = TorveNorLogFactory.getLog(TimerThreadClass.class.getName());

	/**
	 * Call setRunning(true) before starting the thread, or run ends at once.
	 */
	public void run() {
		while (running) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				break;
			}
			// Checked again after the sleep, so turning the timer off during the wait logs nothing
			// more.
			if (running) {
				log.info("Timer " + new Date());
			}
		}
	}

	/**
	 * @param running the running to set
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}
}

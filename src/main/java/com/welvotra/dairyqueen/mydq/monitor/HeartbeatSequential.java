package com.welvotra.dairyqueen.mydq.monitor;

import android.os.Handler;

/**
 * This version of the Heartbeat will wait until the previous tick has ended
 * until resuming to the next one. When ticks are missed, a flag will be raised
 * for the next run, if it's running.
 * 
 */
public abstract class HeartbeatSequential implements Runnable {
	/**
	 * executing stays true from onTick until onTickComplete, so completion may come later from
	 * asynchronous work.
	 */
	private boolean executing;
	private boolean tickMissed;
	private int tickingTime = 0;
	private Handler handler = null;
	
	/**
	 * Empty constructor.
	 */
	public HeartbeatSequential() { }
	
	/**
	 * Constructor.
	 * Sets the ticking time without starting the heartbeat.
	 * @param tickingTime - The ticking time.
	 */
	public HeartbeatSequential(int tickingTime) {
		this.tickingTime = tickingTime;
	}
	
	/**
	 * Constructor.
	 * Starts the heartbeat with the given values.
	 * @param tickingTime - The ticking time.
	 * @param handler - The handler to use as the heartbeat runner.
	 */
	public HeartbeatSequential(int tickingTime, Handler handler) {
		this.tickingTime = tickingTime;
		this.handler = handler;
		this.post();
	}
	
	@Override
	public void run() {
		// The previous tick has not reported completion, so this one only records a miss. The next
		// tick is still posted.
		if(executing) {
			tickMissed = true;
		} else {
			executing = true;
			tickMissed = false;
			onTick();
			post();
		}
	}
	
	
	public abstract void onTick();
	
	
	
	/**
	 * Restarts the heartbeat.
	 */
	public void restart() {
		// Clears executing, so a tick still in progress no longer blocks the next one.
		this.executing = false;
		this.tickMissed = false;
		
		if(this.handler != null) {
			handler.removeCallbacks(this);
		}
		
		post();
	}
	
	
	
	/**
	 * Starts the heartbeat using the given handler.
	 * @param handler - The handler to use as the heartbeat runner.
	 */
	public void start(Handler handler) {
		if(handler != null) {
			if(this.handler != null) {
				stop();
			}
			this.executing = false;
			this.tickMissed = false;
			this.handler = handler;
			post();
		}
	}
	
	
	
	/**
	 * Starts the heartbeat using the given handler, running the first tick immediately.
	 */
	public void startNow(Handler handler) {
		if(handler != null) {
			if(this.handler != null) {
				stop();
			}
			this.executing = false;
			this.tickMissed = false;
			this.handler = handler;
			postNow();
		}
	}
	
	
	
	/**
	 * Stops the heartbeat if it's running. 
	 */
	public void stop() {
		if(this.handler != null) {
			handler.removeCallbacks(this);
			this.handler = null;
			this.executing = false;
			this.tickMissed = false;
		}
	}
	
	
	
	/**
	 * Returns the ticking time.
	 * @return the ticking time.
	 */
	public int getTickingTime() {
		return tickingTime;
	}
	
	
	
	/**
	 * Sets the ticking time.
	 * @param tickingTime - the ticking time.
	 */
	public void setTickingTime(int tickingTime) {
		this.tickingTime = tickingTime;
		restart();
	}
	
	
	
	/**
	 * Posts the next heartbeat tick.
	 */
	private void post() {
		// With no handler or a ticking time of zero or less, nothing is scheduled. Removing first
		// keeps at most one tick pending.
		if(this.handler != null && this.tickingTime > 0) {
			this.handler.removeCallbacks(this);
			this.handler.postDelayed(this, this.tickingTime);
		}
	}
	
	
	
	/**
	 * Posts the next heartbeat tick without delay.
	 */
	private void postNow() {
		if(this.handler != null && this.tickingTime > 0) {
			this.handler.removeCallbacks(this);
			this.handler.post(this);
		}
	}
	
	
	
	/**
	 * Flag the tick complete so the next one can run.
	 */
	public final void onTickComplete() {
		this.executing = false;
		
		if(tickMissed) {
			this.tickMissed = false;
			if(this.handler != null && this.tickingTime > 0) {
				handler.post(this);
			}
		}
	}
}

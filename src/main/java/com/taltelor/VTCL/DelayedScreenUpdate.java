package com.taltelor.VTCL;

import java.lang.ref.WeakReference;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Delayed Object for DelayQueue structure
 */
public class DelayedScreenUpdate implements Delayed{

	/**
	 * Held weakly so a queued update does not keep a session alive. getSession returns null once
	 * the session has been collected.
	 */
	private WeakReference<VTCLSession> sessionRef;
	private long fireTime = -1;

	private AtomicInteger deferrals = new AtomicInteger(0);
	private int[] deferralStats = null;

	/**
	 * Constructor
	 * @param session the session to update
	 * @param delay a delay in MilliSeconds
	 * @param deferralMax the max number of deferrals
	 */
	DelayedScreenUpdate(VTCLSession session,long delay, int deferralMax){
		this.sessionRef = new WeakReference<>(session);
		// Sized deferralMax+1 so each count from 0 to deferralMax has a slot. accumStats indexes
		// it by the current count, so deferrals must not exceed deferralMax.
		this.deferralStats = new int[deferralMax+1];
		setDelay(delay);
	}

	public void accumStats(){
		deferralStats[deferrals.get()]++;
		resetDeferrals();
	}

	public int[] getDeferralStats(){
		return deferralStats;
	}

	public VTCLSession getSession(){
		return this.sessionRef.get();
	}

	public void incrementDeferrals(){
		deferrals.incrementAndGet();
	}

	public int getDeferrals(){
		return deferrals.get();
	}

	public void resetDeferrals(){
		this.deferrals.set(0);
	}

	public void setDelay(long delay){
		// Stores an absolute deadline, so each call reschedules from now. For example, a delay of
		// 50 at time T fires at T+50.
		this.fireTime = System.currentTimeMillis()+delay;
	}

	/**
	 * Get remaining delay
	 * @param unit the time unit
	 */
	@Override
	public long getDelay(TimeUnit unit){
		long delay = unit.convert((fireTime - System.currentTimeMillis()),TimeUnit.MILLISECONDS);
		return delay;
	}

	/**
	 * Compare delay values if relevant
	 * @param o the Delayed
	 */
	@Override
	public int compareTo(Delayed o){
		// Earlier deadlines sort first, so the queue hands out the soonest update.
		return (int)(this.fireTime - ((DelayedScreenUpdate)o).fireTime);
	}

}

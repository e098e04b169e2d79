/*
 * Runs a Tess reset on whatever thread executes it, naming the thread during the work and
 * re-asserting the interrupt status if reset is interrupted.
 */
package com.taltelor.tess.tekterm.emulators.Tess;

final class ResetTask implements Runnable {
	private Tess   tess;

	ResetTask(Tess parent) {
		tess = parent;
	}

	@Override
	public final void run() {
		Thread.currentThread().setName( "TESS-reset" );
		try {
			tess.reset();
		} catch ( InterruptedException e ) {	Thread.currentThread().interrupt();	}
		Thread.currentThread().setName( "waiting for work" );
	}
}

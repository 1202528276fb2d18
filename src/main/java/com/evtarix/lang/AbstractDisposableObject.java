/*
 * Runs disposeImpl through finalize, guarded by the finalized flag so that later calls do nothing.
 * dispose keeps any thrown error for getDisposeError instead of rethrowing it.
 */
package com.evtarix.lang;

import java.io.IOException;

public abstract class AbstractDisposableObject implements Disposable {
	private volatile boolean finalized = false;
	private Throwable disposeError = null;
	
	public final void dispose(){
		try{
			finalize();
		}catch(Throwable ex){
			disposeError = ex;
		}
	}
	public Throwable getDisposeError(){
		return this.disposeError;
	}
	
	@Override
	protected final void finalize() throws Throwable{
		if(!finalized){
			finalized = true;
			
			try{
				disposeImpl();
			}finally{
				super.finalize();
			}
		}
	}
	protected abstract void disposeImpl() throws IOException;
}

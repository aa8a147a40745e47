/*
 * Hooks into the process-wide default uncaught-exception handler: the constructor saves the
 * previous handler and installs one that first reports the crash to the listener, then passes it
 * on. Only crashes whose topmost stack frame names a class in the app's package are reported, as a
 * newline-separated list of frames.
 */
package com.jalrano.ordertrack.util;

import android.text.TextUtils;

public class CrashHandler {

    private final String TAG = "CrashHandler";

    protected Thread.UncaughtExceptionHandler exceptionHandler;
    protected CrashHandlerListener listener;
    
    public CrashHandler(final CrashHandlerListener listener) {
    	this.listener = listener;
        // Captured before replacement so the new handler can delegate to it after reporting.
        exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){

			@Override
			public void uncaughtException(Thread t, Throwable e) {
				handleUncaughtException(e);
				
				// let original handler to handle the exception
				exceptionHandler.uncaughtException(t, e);
			}});
    }
    
    /**
     * Example: an exception thrown inside a library method called from app code has the library
     * class in frame 0, so it is not reported even though app frames lie below it.
     */
    protected void handleUncaughtException(Throwable e) {
        if (e == null) return;

        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace == null || stackTrace.length <= 0) return;
        
        // Get the first stackTraceElement so that we will know the src of exception 
        StackTraceElement ste = stackTrace[0];
        if (ste == null) return;
        
        String className = ste.getClassName();
        if (TextUtils.isEmpty(className))
            return;
        
        // Only report crashes that originate in our own package
        if (className.contains("com.jalrano.ordertrack")) {
            String reportText = stackTraceToString(e);
            if (listener != null)
            	listener.reportCrash(reportText);
        }
    }

    /**
     * Only frames are included, not the exception's class, message or cause; each non-null frame's
     * text is followed by a newline.
     */
    protected String stackTraceToString(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
        	if (element ==null)
        		continue;
        	
            sb.append(element.toString());
            sb.append("\n");
        }

        return sb.toString();
    }
    
    public interface CrashHandlerListener {
    	void reportCrash(String error);
    }
}

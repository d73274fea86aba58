/*
 * Finishes a save by lowering the service's save count, sending result 0 to the stored reply
 * target, cleaning up and clearing the saving state.
 */
package com.teltario.smartcrop;

final class SaveCountRunnable implements Runnable {

    private CropperService service;
    
    SaveCountRunnable(CropperService context) {
        service = context;
    }
    
	@Override
	public final void run() {
		service.saveCount.decrementAndGet();
        CropperService.sendResult(service, service.replyTo, 0);
        CropperService.cleanup(service);
        CropperService.setSaving(service, false);
	}
}

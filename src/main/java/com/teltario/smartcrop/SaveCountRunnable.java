package com.teltario.smartcrop;

final class SaveCountRunnable implements Runnable {

    private CropperService service;
    
    SaveCountRunnable(CropperService context) {
        service = context;
    }
    
	@Override
	public final void run() {
		// Decrements first, so the logged count excludes this save.
		int saveCount = service.saveCount.decrementAndGet();
        // Sends result code 0 to the last stored replyTo.
        CropperService.sendResult(service, service.replyTo, 0);
        new StringBuilder("run(), saveCount = ").append(saveCount);
        CropperService.cleanup(service);
        // The saving flag is cleared only after cleanup.
        CropperService.setSaving(service, false);
	}
}

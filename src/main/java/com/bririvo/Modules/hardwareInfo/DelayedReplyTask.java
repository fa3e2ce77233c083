/*
 * Runnable that sleeps five seconds on whatever thread runs it, then sends an empty final success
 * reply through the stored module context; an interrupt skips the reply.
 */
package com.bririvo.Modules.hardwareInfo;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

final class DelayedReplyTask implements Runnable {
    private UZModuleContext moduleContext;

    DelayedReplyTask(HardwareInfoModule module, UZModuleContext moduleContext) {
        this.moduleContext = moduleContext;
    }

    @Override
    public void run() {
       try {
           Thread.sleep(5000);
           this.moduleContext.success("", false, true);
       } catch (InterruptedException e) {
           e.printStackTrace();
       }
    }
}

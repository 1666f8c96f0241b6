/*
 * Worker loop for an asset downloader: takes jobs from its assetQueue in order and processes each
 * one, ending on a stop job or an interrupt.
 */
package com.evvetor.monsterkingdom.network;

import com.evvetor.util.Job;

class GameServiceAssetDownloaderClosure implements Runnable {
	
	final GameService.AssetDownloader downloader;
	
	GameServiceAssetDownloaderClosure(GameService.AssetDownloader downloader) {
		this.downloader = downloader;
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				// take blocks while the queue is empty.
				Job job = this.downloader.assetQueue.take();
				if (job.stopThread()) {
					break;
				}
				job.process();
			}
		} catch (InterruptedException e) {
		}
	}
	
}

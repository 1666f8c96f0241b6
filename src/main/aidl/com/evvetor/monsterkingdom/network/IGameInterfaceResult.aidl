package com.evvetor.monsterkingdom.network;

import android.os.Bundle;

interface IGameInterfaceResult {
	void success(in Bundle data);
}

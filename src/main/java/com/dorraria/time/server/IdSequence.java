package com.dorraria.time.server;

import java.io.Serializable;

/**
	Sequence object holding the next ID number
*/
class IdSequence implements Serializable {

	protected long nextId = 1;

	protected IdSequence() {
	}
}

// Stand-in for the host's agent RPC message type: a message type by its number.
package com.manageengine.fap.common.server.rpc;

public class FsRpcMsgType {
	private final int id;

	private FsRpcMsgType(int id) {
		this.id = id;
	}

	public static FsRpcMsgType valueOf(int id) {
		return new FsRpcMsgType(id);
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}

package com.valtarex.protocols.asmp;

/**
 * One ASMP message: the command, its sequence and its data. A request that
 * was sent holds the data of its reply once the reply has arrived.
 */
class AsmpRequest
{
	private byte[] data;
	private int commandID;
	private int sequence;
	private boolean replied = false;

	AsmpRequest(byte[] data, int commandID, int sequence)
	{
		this.data = data;
		this.commandID = commandID;
		this.sequence = sequence;
	}

	byte[] getData()
	{
		return data;
	}

	int getCommandID()
	{
		return commandID;
	}

	int getSequence()
	{
		return sequence;
	}

	/**
	 * Puts the reply's data into this request and wakes the sender.
	 */
	synchronized void setReply(byte[] replyData)
	{
		data = replyData;
		replied = true;
		notifyAll();
	}

	synchronized boolean isReplied()
	{
		return replied;
	}
}

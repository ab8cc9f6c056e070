/*
 * Checked exception that wraps an ErrorMessage, using its description as the exception message and
 * showing the whole error in toString.
 */
package com.belsato.vh.client;

import com.belsato.vh.device.model.ErrorMessage;

public final class FrameException extends Exception
{
private ErrorMessage error;

public
FrameException(ErrorMessage error)
{
	super(error.getDescription());
	this.error = error;
}

@Override
public final String
toString()
{
	return new StringBuilder().append("FrameException{error=").append(error)
	  .append('}').toString();
}
}

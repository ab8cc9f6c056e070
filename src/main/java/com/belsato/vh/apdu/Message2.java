package com.belsato.vh.apdu;

/*
Marker base class for messages, so that they can all be of this type.
*/
public abstract class Message2  {
}

package com.belsato.vh.meter.and;

import java.util.Iterator;

/**
 * The abstract base class FrameReader defines the base level functionality for
 * reading frames from a data stream document.
 */
public abstract class FrameReader {

  /**
   * The <code>Frame</code> class holds the data pertaining to a single frame.
   */
  public class Frame {

    /** The associated <code>FrameReader</code> that created this <code>Frame</code>. */
    private FrameReader owner;
    /** The data from the <code>Frame</code>. */
    protected byte[] data;
    /** The index of the last byte of the <code>Frame</code> in the stream. */
    protected int endIndex;

    /**
     * Creates a <code>Frame</code> bound to the given <code>FrameReader</code>.
     */
    public Frame(FrameReader owner) {
      this.owner = owner;
      this.data = null;
      this.endIndex = 0;
    }

    /**
     * Returns the data for the <code>Frame</code>.
     *
     * @return An array of bytes representing the data.
     */
    public final byte[] getData() {
      return this.data;
    }

    /**
     * Sets the data for the <code>Frame</code>.
     *
     * @param buffer
     *          The data for the <code>Frame</code>
     */
    public final void setData(byte[] buffer) {
      this.data = buffer;
    }

    /**
     * Creates an empty <code>Frame</code>.
     */
    public Frame() {
    }
  }

  /** The data from the stream. */
  protected byte[] data = null;

  /**
   * Constructor for the abstract class <code>FrameReader</code>.
   */
  public FrameReader() {
    super();
  }

  /**
   * Sets the data for the <code>FrameReader</code>.
   *
   * @param data
   *          The data from the meter stream.
   */
  public final void setData(byte[] data) {
    this.data = data;
  }

  /**
   * Calculates the checksum for a <code>Frame</code> for the given document
   * type.
   *
   * @param frame
   *          The <code>Frame</code> for which the checksum will be calculated.
   * @return The checksum for the given <code>Frame</code> as an integer.
   */
  public abstract int calculateChecksum(Frame frame)
      throws UnsupportedOperationException;

  /**
   * Extracts and interprets the checksum from a <code>Frame</code> for the
   * given document type.
   *
   * @param frame
   *          The <code>Frame</code> for which the checksum will be extracted.
   * @return The checksum from the <code>Frame</code> as an integer.
   */
  public abstract int parseChecksum(Frame frame)
      throws UnsupportedOperationException;

  /**
   * Returns <code>true</code> if the document passes the reader's validity
   * check and <code>false</code> otherwise.
   *
   * @return <code>true</code> if the document is valid or <code>false</code>
   *         otherwise.
   */
  public abstract boolean isValid();

  /**
   * Returns the length of the data from the document.
   *
   * @return The length of the data in the document as computed by the parser.
   */
  public abstract long getLength();

  /**
   * Creates an iterator for reading <code>Frame</code> objects from the data in
   * the document.
   *
   * @return An <code>Iterator&lt;Frame&gt;</code> object for the document.
   */
  public abstract Iterator<Frame> iterator();

}

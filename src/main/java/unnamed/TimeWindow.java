/*
 * Holds an immutable pair of long times, start and end, built through a mutable Builder whose
 * fields start at 0. The getters carry protobuf tags 1 and 2, so start is encoded as field 1 and
 * end as field 2.
 */
package unnamed;

import com.google.firebase.encoders.proto.Protobuf;

public final class TimeWindow {

  /**
   * The default is the window with both times set to 0.
   */
  public static final TimeWindow DEFAULT_INSTANCE =
      newBuilder().build();

  public final long startTime;
  public final long endTime;

  public static final class Builder {
    public long startTime = 0;
    public long endTime = 0;

    public TimeWindow build() {
      return new TimeWindow(this.startTime, this.endTime);
    }

    public Builder setEndTime(long endTime) {
      this.endTime = endTime;
      return this;
    }

    public Builder setStartTime(long startTime) {
      this.startTime = startTime;
      return this;
    }
  }

  public TimeWindow(long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Protobuf(tag=1)
  public long getStartTime() {
    return this.startTime;
  }

  @Protobuf(tag=2)
  public long getEndTime() {
    return this.endTime;
  }
}

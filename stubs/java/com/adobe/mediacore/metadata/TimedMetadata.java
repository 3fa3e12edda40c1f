/* Stand-in for the player SDK's timed metadata; this stand-in reports none. */
package com.adobe.mediacore.metadata;

public class TimedMetadata {
}

/* Stand-in for the player SDK's load information; this stand-in reports none. */
package com.adobe.mediacore.qos;

public class LoadInfo {
}

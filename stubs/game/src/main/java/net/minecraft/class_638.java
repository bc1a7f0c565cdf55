// Stand-in for Minecraft's ClientWorld: only its presence is read.
package net.minecraft;

public class class_638 {
}

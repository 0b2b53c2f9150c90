/*
 * Session contract used by WifiService.addSession: a packet subscriber that also takes Android
 * messages, can be started, stopped or suspended, and reports last activity.
 */
package com.norlavik.wifi;

import android.os.Message;

import com.norlavik.packet.Packet;
import com.norlavik.packet.PacketSubscriber;
import com.norlavik.wifi.packets.PriorityPacket;

public interface WifiSession extends PacketSubscriber<Packet, PriorityPacket> {

    public void sendMessage(Message msg);

    public void start2();

    public void stop();

    public boolean isActive();

    public void setSuspended(boolean suspended);

    public long getLastActivity();
}

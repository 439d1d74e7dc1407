// Stand-in for the Hyphenate IM SDK (com.hyphenate), a service that is not rebuilt: contacts,
// conversations and messages live in memory on this device, and sent messages stay here.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}

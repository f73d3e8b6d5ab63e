// Stand-in for the Chronicles RP mod's attachments, which cannot be had here.
package pt.cronicasrp;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;

import pt.cronicasrp.domain.CharacterProfile;

public final class ModAttachments {
    private static final AttachmentType<CharacterProfile> TYPE = AttachmentType.builder(() -> new CharacterProfile("", false, 0L)).build();
    /** Every player's profile; a player who has not made a character yet holds one not created. */
    public static final Supplier<AttachmentType<CharacterProfile>> PROFILE = () -> TYPE;

    private ModAttachments() {}
}

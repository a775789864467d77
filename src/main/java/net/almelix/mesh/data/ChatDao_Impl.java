/*
 * Stores and reads a mesh chat app's local data in a Room database: chat messages, conversations,
 * groups and sigma contacts, each in its own table. Each of the seven write methods is a Kotlin
 * suspend function that runs one SQL statement inside an explicit transaction. Whole-row writes go
 * through insertion adapters, and partial updates go through reusable shared statements. List
 * reads return Flows that rerun their query whenever the named table changes. Single-row reads run
 * once and return null when nothing matches. Each adapter and statement is built in the
 * constructor and shared by every later call on the same instance.
 */
package net.almelix.mesh.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import net.almelix.mesh.sigma.SigmaContactEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * All seven write methods pass true to CoroutinesRoom.execute and open their own transaction. The
 * read methods pass false and open none, because a single SELECT needs no transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatDao_Impl implements ChatDao {
  // The database that every adapter, shared statement, query and Flow here is bound to; it is
  // fixed at construction, so one instance serves one database.
  private final RoomDatabase __db;

  // Writes a whole chat_messages row; its bind method fills the nine placeholders of its INSERT in
  // column order, so the two must change together.
  private final EntityInsertionAdapter<ChatMessageEntity> __insertionAdapterOfChatMessageEntity;

  // Writes a whole conversations row, including unreadCount, so an upsert overwrites whatever
  // count incrementUnread has built up.
  private final EntityInsertionAdapter<ConversationEntity> __insertionAdapterOfConversationEntity;

  // Writes a whole groups row; memberIds travels as a single string column, with no splitting
  // here.
  private final EntityInsertionAdapter<GroupEntity> __insertionAdapterOfGroupEntity;

  // Writes a whole sigma_contacts row, keyed in the SQL by jid as its first column.
  private final EntityInsertionAdapter<SigmaContactEntity> __insertionAdapterOfSigmaContactEntity;

  // Reused statement that bumps one conversation's unread count and refreshes its last-message
  // preview in a single UPDATE.
  private final SharedSQLiteStatement __preparedStmtOfIncrementUnread;

  // Reused statement that resets one conversation's unread count to zero without touching its
  // preview fields.
  private final SharedSQLiteStatement __preparedStmtOfMarkConversationRead;

  // Reused statement that overwrites the integer status of a single message found by msgId.
  private final SharedSQLiteStatement __preparedStmtOfUpdateMessageStatus;

  // Builds every adapter and shared statement once, so repeated calls reuse the same statement
  // objects instead of creating new ones per write.
  public ChatDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatMessageEntity = new EntityInsertionAdapter<ChatMessageEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes on a unique or primary key is deleted and the new
        // one inserted. Calling insertMessage twice with the same msgId therefore leaves one row
        // holding the second call's values.
        return "INSERT OR REPLACE INTO `chat_messages` (`msgId`,`conversationId`,`senderId`,`senderName`,`text`,`timestamp`,`isOutgoing`,`status`,`transportName`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChatMessageEntity entity) {
        // Nullable strings are bound with bindNull explicitly, because the Android statement's
        // bindString rejects a null argument instead of storing NULL.
        if (entity.getMsgId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMsgId());
        }
        if (entity.getConversationId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getConversationId());
        }
        if (entity.getSenderId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSenderId());
        }
        if (entity.getSenderName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSenderName());
        }
        if (entity.getText() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getText());
        }
        // Timestamp is bound as a raw long with no unit conversion, and getMessagesForConversation
        // sorts by this value as stored.
        statement.bindLong(6, entity.getTimestamp());
        // SQLite has no boolean type, so isOutgoing is stored as 1 or 0. The readers turn it back
        // with != 0, so any non-zero value reads as true.
        final int _tmp = entity.isOutgoing() ? 1 : 0;
        statement.bindLong(7, _tmp);
        // Status is stored as a plain integer; its meaning lives outside this class, and
        // updateMessageStatus can later overwrite it alone.
        statement.bindLong(8, entity.getStatus());
        if (entity.getTransportName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getTransportName());
        }
      }
    };
    this.__insertionAdapterOfConversationEntity = new EntityInsertionAdapter<ConversationEntity>(__db) {
      @Override
      public String createQuery() {
        // Replacing a conversation rewrites all seven columns. For example, a stored row with
        // unreadCount 4 upserted from an entity holding 0 ends with 0.
        return "INSERT OR REPLACE INTO `conversations` (`conversationId`,`displayName`,`isGroup`,`lastMessageText`,`lastMessageTime`,`unreadCount`,`memberIds`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ConversationEntity entity) {
        if (entity.getConversationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getConversationId());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getDisplayName());
        }
        // isGroup is stored as 1 or 0 and decoded with != 0 in getAllConversations and
        // getConversation.
        final int _tmp = entity.isGroup() ? 1 : 0;
        statement.bindLong(3, _tmp);
        if (entity.getLastMessageText() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLastMessageText());
        }
        // lastMessageTime is the sort key for getAllConversations, and incrementUnread also
        // rewrites it.
        statement.bindLong(5, entity.getLastMessageTime());
        statement.bindLong(6, entity.getUnreadCount());
        // memberIds is kept as one opaque string; any list encoding inside it is the entity's
        // business, not this class's.
        if (entity.getMemberIds() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getMemberIds());
        }
      }
    };
    this.__insertionAdapterOfGroupEntity = new EntityInsertionAdapter<GroupEntity>(__db) {
      @Override
      public String createQuery() {
        // Group rows are replaced whole on a key clash, so a second insert with the same group key
        // overwrites name, creator, members and createdAt.
        return "INSERT OR REPLACE INTO `groups` (`groupId`,`groupName`,`creatorId`,`memberIds`,`createdAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, GroupEntity entity) {
        if (entity.getGroupId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getGroupId());
        }
        if (entity.getGroupName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getGroupName());
        }
        if (entity.getCreatorId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCreatorId());
        }
        if (entity.getMemberIds() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMemberIds());
        }
        // createdAt is bound as a long and later drives the newest-first order in getAllGroups.
        statement.bindLong(5, entity.getCreatedAt());
      }
    };
    this.__insertionAdapterOfSigmaContactEntity = new EntityInsertionAdapter<SigmaContactEntity>(__db) {
      @Override
      public String createQuery() {
        // Contact rows are replaced whole; lastSeen and isOnline from the new entity win over the
        // stored ones.
        return "INSERT OR REPLACE INTO `sigma_contacts` (`jid`,`displayName`,`sipUri`,`isOnline`,`lastSeen`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SigmaContactEntity entity) {
        if (entity.getJid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getJid());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getDisplayName());
        }
        if (entity.getSipUri() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSipUri());
        }
        // isOnline is stored as 1 or 0, which lets getSigmaContacts sort online contacts first
        // with a plain DESC.
        final int _tmp = entity.isOnline() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getLastSeen());
      }
    };
    // The count is raised inside SQL, so no read-modify-write is needed. A row at unreadCount 2
    // becomes 3, and its text and time become the bound values in the same step.
    this.__preparedStmtOfIncrementUnread = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE conversations SET unreadCount = unreadCount + 1, lastMessageText = ?, lastMessageTime = ? WHERE conversationId = ?";
      }
    };
    // Sets the count to zero whatever it held, so calling it twice is harmless. A conversation at
    // 7 becomes 0, and one at 0 stays 0.
    this.__preparedStmtOfMarkConversationRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE conversations SET unreadCount = 0 WHERE conversationId = ?";
      }
    };
    // Placeholder 1 is the new status and placeholder 2 is the msgId, which is the reverse of the
    // order a reader might expect from the method signature.
    this.__preparedStmtOfUpdateMessageStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE chat_messages SET status = ? WHERE msgId = ?";
      }
    };
  }

  // Runs on Room's write path because execute gets true. The explicit transaction makes the insert
  // all-or-nothing, and an existing row with the same key is replaced.
  @Override
  public Object insertMessage(final ChatMessageEntity message,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped, and endTransaction in the finally
        // block then rolls the transaction back instead of committing a partial write.
        __db.beginTransaction();
        try {
          __insertionAdapterOfChatMessageEntity.insert(message);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts a new conversation or replaces the stored one whole, resetting unreadCount to whatever
  // the entity carries.
  @Override
  public Object upsertConversation(final ConversationEntity conversation,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfConversationEntity.insert(conversation);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts or fully replaces a sigma contact, and the sigma_contacts Flow from getSigmaContacts
  // then re-emits.
  @Override
  public Object upsertSigmaContact(final SigmaContactEntity contact,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSigmaContactEntity.insert(contact);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Despite the name, a clashing group key replaces the stored row, because its adapter uses
  // INSERT OR REPLACE.
  @Override
  public Object insertGroup(final GroupEntity group, final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfGroupEntity.insert(group);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Updates an existing conversation only; it never creates one. If no row has this
  // conversationId, nothing changes and no error is raised.
  @Override
  public Object incrementUnread(final String conversationId, final String lastText,
      final long lastTime, final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Takes the shared statement for this call; it must go back through release in the outer
        // finally, or later calls cannot reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementUnread.acquire();
        // Binds in placeholder order: 1 is lastMessageText, 2 is lastMessageTime, 3 is the
        // conversationId in the WHERE clause.
        if (lastText == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, lastText);
        }
        _stmt.bindLong(2, lastTime);
        // A null conversationId binds NULL, and since `= NULL` is never true in SQL, the update
        // touches no row.
        if (conversationId == null) {
          _stmt.bindNull(3);
        } else {
          _stmt.bindString(3, conversationId);
        }
        // The outer try releases the statement even when the transaction throws, while the inner
        // try ends the transaction, so the order is end transaction first, then release.
        try {
          __db.beginTransaction();
          try {
            // The number of rows changed is discarded, so a caller cannot tell whether the
            // conversation existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfIncrementUnread.release(_stmt);
        }
      }
    }, $completion);
  }

  // Clears only the unread count of the matching conversation, and getAllConversations re-emits
  // because the conversations table changed.
  @Override
  public Object markConversationRead(final String conversationId,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkConversationRead.acquire();
        if (conversationId == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, conversationId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkConversationRead.release(_stmt);
        }
      }
    }, $completion);
  }

  // Changes one message's status in place, leaving text, timestamp and other columns untouched. A
  // missing msgId changes nothing.
  @Override
  public Object updateMessageStatus(final String msgId, final int status,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMessageStatus.acquire();
        // Status is bound before the msgId to match the SET-then-WHERE placeholder order of the
        // shared SQL.
        _stmt.bindLong(1, status);
        if (msgId == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindString(2, msgId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateMessageStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow of every conversation, newest lastMessageTime first. Any write to
  // conversations, such as an upsert, an unread bump or a read mark, makes it emit the full list
  // again.
  @Override
  public Flow getAllConversations() {
    final String _sql = "SELECT * FROM conversations ORDER BY lastMessageTime DESC";
    // The query is taken once for the life of the Flow and has zero arguments, since nothing is
    // bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means no transaction around the read. The table array lists what to watch, so only
    // writes to conversations trigger a rerun of the callable.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"conversations"}, new Callable<List<ConversationEntity>>() {
      @Override
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once per run, before the loop. A missing column throws
          // here instead of returning rows with wrong fields.
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
          final int _cursorIndexOfLastMessageText = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageText");
          final int _cursorIndexOfLastMessageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageTime");
          final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadCount");
          final int _cursorIndexOfMemberIds = CursorUtil.getColumnIndexOrThrow(_cursor, "memberIds");
          // The list is sized to the row count up front, so adding rows never grows the backing
          // array.
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final boolean _tmpIsGroup;
            final int _tmp;
            // isGroup is read as an int and decoded with != 0, mirroring the 1/0 written by the
            // adapter.
            _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
            _tmpIsGroup = _tmp != 0;
            final String _tmpLastMessageText;
            if (_cursor.isNull(_cursorIndexOfLastMessageText)) {
              _tmpLastMessageText = null;
            } else {
              _tmpLastMessageText = _cursor.getString(_cursorIndexOfLastMessageText);
            }
            final long _tmpLastMessageTime;
            _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
            final int _tmpUnreadCount;
            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            final String _tmpMemberIds;
            if (_cursor.isNull(_cursorIndexOfMemberIds)) {
              _tmpMemberIds = null;
            } else {
              _tmpMemberIds = _cursor.getString(_cursorIndexOfMemberIds);
            }
            // The argument order must match ConversationEntity's constructor. Swapping two strings
            // here would compile and silently mix up fields.
            _result.add(new ConversationEntity(_tmpConversationId,_tmpDisplayName,_tmpIsGroup,_tmpLastMessageText,_tmpLastMessageTime,_tmpUnreadCount,_tmpMemberIds));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is released only when this callable is finalized, because the Flow reruns the
      // same bound statement on every table change.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a Flow of one conversation's messages, oldest timestamp first, so a new message
  // appears at the end of each emitted list.
  @Override
  public Flow getMessagesForConversation(final String convId) {
    final String _sql = "SELECT * FROM chat_messages WHERE conversationId = ? ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once, before the Flow starts, so every rerun queries the same conversation.
    // A null id matches no rows and yields empty lists.
    if (convId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, convId);
    }
    // Only chat_messages is watched. insertMessage and updateMessageStatus re-emit the whole list,
    // while conversation-only writes do not.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"chat_messages"}, new Callable<List<ChatMessageEntity>>() {
      @Override
      public List<ChatMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "msgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderName");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfIsOutgoing = CursorUtil.getColumnIndexOrThrow(_cursor, "isOutgoing");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTransportName = CursorUtil.getColumnIndexOrThrow(_cursor, "transportName");
          // Each emission builds a fresh list from the cursor, sized to its row count.
          final List<ChatMessageEntity> _result = new ArrayList<ChatMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpMsgId;
            if (_cursor.isNull(_cursorIndexOfMsgId)) {
              _tmpMsgId = null;
            } else {
              _tmpMsgId = _cursor.getString(_cursorIndexOfMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpSenderName;
            if (_cursor.isNull(_cursorIndexOfSenderName)) {
              _tmpSenderName = null;
            } else {
              _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
            }
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final boolean _tmpIsOutgoing;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsOutgoing);
            // isOutgoing comes back true for any non-zero stored value, matching the 1/0 encoding
            // in the adapter.
            _tmpIsOutgoing = _tmp != 0;
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpTransportName;
            if (_cursor.isNull(_cursorIndexOfTransportName)) {
              _tmpTransportName = null;
            } else {
              _tmpTransportName = _cursor.getString(_cursorIndexOfTransportName);
            }
            // The nine constructor arguments follow ChatMessageEntity's order, which is the same
            // column order the insert adapter binds.
            _result.add(new ChatMessageEntity(_tmpMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpText,_tmpTimestamp,_tmpIsOutgoing,_tmpStatus,_tmpTransportName));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up one conversation once, without observing changes. The suspend result is the entity,
  // or null when no row has this id.
  @Override
  public Object getConversation(final String convId,
      final Continuation $completion) {
    final String _sql = "SELECT * FROM conversations WHERE conversationId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (convId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, convId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ConversationEntity>() {
      @Override
      public ConversationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
          final int _cursorIndexOfLastMessageText = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageText");
          final int _cursorIndexOfLastMessageTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMessageTime");
          final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadCount");
          final int _cursorIndexOfMemberIds = CursorUtil.getColumnIndexOrThrow(_cursor, "memberIds");
          final ConversationEntity _result;
          // Only the first row is read. With conversationId matched by equality, any further
          // matching rows would be ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final boolean _tmpIsGroup;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
            _tmpIsGroup = _tmp != 0;
            final String _tmpLastMessageText;
            if (_cursor.isNull(_cursorIndexOfLastMessageText)) {
              _tmpLastMessageText = null;
            } else {
              _tmpLastMessageText = _cursor.getString(_cursorIndexOfLastMessageText);
            }
            final long _tmpLastMessageTime;
            _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
            final int _tmpUnreadCount;
            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            final String _tmpMemberIds;
            if (_cursor.isNull(_cursorIndexOfMemberIds)) {
              _tmpMemberIds = null;
            } else {
              _tmpMemberIds = _cursor.getString(_cursorIndexOfMemberIds);
            }
            _result = new ConversationEntity(_tmpConversationId,_tmpDisplayName,_tmpIsGroup,_tmpLastMessageText,_tmpLastMessageTime,_tmpUnreadCount,_tmpMemberIds);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The statement is released right after the single read, unlike the Flow queries, which
          // keep theirs until finalize.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow of all groups, newest createdAt first, re-emitted whenever the groups table
  // changes, for example after insertGroup.
  @Override
  public Flow getAllGroups() {
    final String _sql = "SELECT * FROM groups ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"groups"}, new Callable<List<GroupEntity>>() {
      @Override
      public List<GroupEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
          final int _cursorIndexOfCreatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorId");
          final int _cursorIndexOfMemberIds = CursorUtil.getColumnIndexOrThrow(_cursor, "memberIds");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // The result list is sized to the cursor's row count; an empty table yields an empty
          // list, not null.
          final List<GroupEntity> _result = new ArrayList<GroupEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupName;
            if (_cursor.isNull(_cursorIndexOfGroupName)) {
              _tmpGroupName = null;
            } else {
              _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
            }
            final String _tmpCreatorId;
            if (_cursor.isNull(_cursorIndexOfCreatorId)) {
              _tmpCreatorId = null;
            } else {
              _tmpCreatorId = _cursor.getString(_cursorIndexOfCreatorId);
            }
            final String _tmpMemberIds;
            if (_cursor.isNull(_cursorIndexOfMemberIds)) {
              _tmpMemberIds = null;
            } else {
              _tmpMemberIds = _cursor.getString(_cursorIndexOfMemberIds);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // The five values go to GroupEntity in constructor order, which matches the insert
            // adapter's column order.
            _result.add(new GroupEntity(_tmpGroupId,_tmpGroupName,_tmpCreatorId,_tmpMemberIds,_tmpCreatedAt));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot lookup of a group by id; it suspends and returns the entity, or null when no row
  // matches.
  @Override
  public Object getGroup(final String groupId,
      final Continuation $completion) {
    final String _sql = "SELECT * FROM groups WHERE groupId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupEntity>() {
      @Override
      public GroupEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
          final int _cursorIndexOfCreatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorId");
          final int _cursorIndexOfMemberIds = CursorUtil.getColumnIndexOrThrow(_cursor, "memberIds");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final GroupEntity _result;
          // moveToFirst returning false means no match, and the method then returns null instead
          // of throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpGroupId;
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpGroupName;
            if (_cursor.isNull(_cursorIndexOfGroupName)) {
              _tmpGroupName = null;
            } else {
              _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
            }
            final String _tmpCreatorId;
            if (_cursor.isNull(_cursorIndexOfCreatorId)) {
              _tmpCreatorId = null;
            } else {
              _tmpCreatorId = _cursor.getString(_cursorIndexOfCreatorId);
            }
            final String _tmpMemberIds;
            if (_cursor.isNull(_cursorIndexOfMemberIds)) {
              _tmpMemberIds = null;
            } else {
              _tmpMemberIds = _cursor.getString(_cursorIndexOfMemberIds);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new GroupEntity(_tmpGroupId,_tmpGroupName,_tmpCreatorId,_tmpMemberIds,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the statement both sit in the finally block, so they
          // happen even if building the entity throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Online contacts come first, then alphabetical order within each group. For example, online
  // Bea, offline Al and online Cy come out as Bea, Cy, Al.
  @Override
  public Flow getSigmaContacts() {
    final String _sql = "SELECT * FROM sigma_contacts ORDER BY isOnline DESC, displayName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"sigma_contacts"}, new Callable<List<SigmaContactEntity>>() {
      @Override
      public List<SigmaContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfSipUri = CursorUtil.getColumnIndexOrThrow(_cursor, "sipUri");
          final int _cursorIndexOfIsOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnline");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final List<SigmaContactEntity> _result = new ArrayList<SigmaContactEntity>(_cursor.getCount());
          // Each row's isOnline is decoded with != 0, and lastSeen is taken as a raw long.
          while (_cursor.moveToNext()) {
            final String _tmpJid;
            if (_cursor.isNull(_cursorIndexOfJid)) {
              _tmpJid = null;
            } else {
              _tmpJid = _cursor.getString(_cursorIndexOfJid);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final String _tmpSipUri;
            if (_cursor.isNull(_cursorIndexOfSipUri)) {
              _tmpSipUri = null;
            } else {
              _tmpSipUri = _cursor.getString(_cursorIndexOfSipUri);
            }
            final boolean _tmpIsOnline;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsOnline);
            _tmpIsOnline = _tmp != 0;
            final long _tmpLastSeen;
            _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            _result.add(new SigmaContactEntity(_tmpJid,_tmpDisplayName,_tmpSipUri,_tmpIsOnline,_tmpLastSeen));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot lookup of a contact by jid; it returns the entity, or null when no contact has that
  // jid.
  @Override
  public Object getSigmaContact(final String jid, final Continuation $completion) {
    final String _sql = "SELECT * FROM sigma_contacts WHERE jid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (jid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, jid);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SigmaContactEntity>() {
      @Override
      public SigmaContactEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfSipUri = CursorUtil.getColumnIndexOrThrow(_cursor, "sipUri");
          final int _cursorIndexOfIsOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnline");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final SigmaContactEntity _result;
          if (_cursor.moveToFirst()) {
            // Builds the entity straight from the first row's columns in constructor order.
            // isOnline is true for any non-zero stored value.
            _result = new SigmaContactEntity(_cursor.getString(_cursorIndexOfJid), _cursor.getString(_cursorIndexOfDisplayName),
                _cursor.getString(_cursorIndexOfSipUri), _cursor.getInt(_cursorIndexOfIsOnline) != 0, _cursor.getLong(_cursorIndexOfLastSeen));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed, because every column maps directly to a string, long, int or
  // boolean field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

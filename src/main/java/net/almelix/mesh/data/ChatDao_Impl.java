package net.almelix.mesh.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.e_2;
import androidx.room.h;

import xmpp.ExpiryPredicate;

import i2.f_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import k7.g_2;

import q6.b_2;

import s5.i;

import u3.t0_2;
import u3.u0_2;

import w5.d_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatDao_Impl implements ChatDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ChatMessageEntity> __insertionAdapterOfChatMessageEntity;

  private final EntityInsertionAdapter<ConversationEntity> __insertionAdapterOfConversationEntity;

  private final EntityInsertionAdapter<GroupEntity> __insertionAdapterOfGroupEntity;

  private final EntityInsertionAdapter<ExpiryPredicate> __insertionAdapterOfSigmaContactEntity;

  private final SharedSQLiteStatement __preparedStmtOfIncrementUnread;

  private final SharedSQLiteStatement __preparedStmtOfMarkConversationRead;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMessageStatus;

  public ChatDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatMessageEntity = new EntityInsertionAdapter<ChatMessageEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `chat_messages` (`msgId`,`conversationId`,`senderId`,`senderName`,`text`,`timestamp`,`isOutgoing`,`status`,`transportName`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(f_2 statement, ChatMessageEntity entity) {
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
        statement.bindLong(6, entity.getTimestamp());
        final int _tmp = entity.isOutgoing() ? 1 : 0;
        statement.bindLong(7, _tmp);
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
        return "INSERT OR REPLACE INTO `conversations` (`conversationId`,`displayName`,`isGroup`,`lastMessageText`,`lastMessageTime`,`unreadCount`,`memberIds`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(f_2 statement, ConversationEntity entity) {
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
        final int _tmp = entity.isGroup() ? 1 : 0;
        statement.bindLong(3, _tmp);
        if (entity.getLastMessageText() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLastMessageText());
        }
        statement.bindLong(5, entity.getLastMessageTime());
        statement.bindLong(6, entity.getUnreadCount());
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
        return "INSERT OR REPLACE INTO `groups` (`groupId`,`groupName`,`creatorId`,`memberIds`,`createdAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(f_2 statement, GroupEntity entity) {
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
        statement.bindLong(5, entity.getCreatedAt());
      }
    };
    this.__insertionAdapterOfSigmaContactEntity = new EntityInsertionAdapter<ExpiryPredicate>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `sigma_contacts` (`jid`,`displayName`,`sipUri`,`isOnline`,`lastSeen`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(f_2 statement, ExpiryPredicate entity) {
        if (entity.jid == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.jid);
        }
        if (entity.displayName == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.displayName);
        }
        if (entity.sipUri == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.sipUri);
        }
        final int _tmp = entity.isOnline ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.lastSeen);
      }
    };
    this.__preparedStmtOfIncrementUnread = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE conversations SET unreadCount = unreadCount + 1, lastMessageText = ?, lastMessageTime = ? WHERE conversationId = ?";
      }
    };
    this.__preparedStmtOfMarkConversationRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE conversations SET unreadCount = 0 WHERE conversationId = ?";
      }
    };
    this.__preparedStmtOfUpdateMessageStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE chat_messages SET status = ? WHERE msgId = ?";
      }
    };
  }

  @Override
  public Object insertMessage(final ChatMessageEntity message,
      final d_2 $completion) {
    return h.b(__db, new Callable<i>() {
      @Override
      public i call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfChatMessageEntity.insert(message);
          __db.setTransactionSuccessful();
          return i.a;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertConversation(final ConversationEntity conversation,
      final d_2 $completion) {
    return h.b(__db, new Callable<i>() {
      @Override
      public i call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfConversationEntity.insert(conversation);
          __db.setTransactionSuccessful();
          return i.a;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertSigmaContact(final ExpiryPredicate contact,
      final d_2 $completion) {
    return h.b(__db, new Callable<i>() {
      @Override
      public i call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSigmaContactEntity.insert(contact);
          __db.setTransactionSuccessful();
          return i.a;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertGroup(final GroupEntity group, final d_2 $completion) {
    return h.b(__db, new Callable<i>() {
      @Override
      public i call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfGroupEntity.insert(group);
          __db.setTransactionSuccessful();
          return i.a;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object incrementUnread(final String conversationId, final String lastText,
      final long lastTime, final d_2 $completion) {
    return h.b(__db, new Callable<i>() {
      @Override
      public i call() throws Exception {
        final f_2 _stmt = __preparedStmtOfIncrementUnread.acquire();
        if (lastText == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, lastText);
        }
        _stmt.bindLong(2, lastTime);
        if (conversationId == null) {
          _stmt.bindNull(3);
        } else {
          _stmt.bindString(3, conversationId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return i.a;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfIncrementUnread.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markConversationRead(final String conversationId,
      final d_2 $completion) {
    return h.b(__db, new Callable<i>() {
      @Override
      public i call() throws Exception {
        final f_2 _stmt = __preparedStmtOfMarkConversationRead.acquire();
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
            return i.a;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkConversationRead.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateMessageStatus(final String msgId, final int status,
      final d_2 $completion) {
    return h.b(__db, new Callable<i>() {
      @Override
      public i call() throws Exception {
        final f_2 _stmt = __preparedStmtOfUpdateMessageStatus.acquire();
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
            return i.a;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateMessageStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public b_2 getAllConversations() {
    final String _sql = "SELECT * FROM conversations ORDER BY lastMessageTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.g(0, _sql);
    return new g_2(new e_2(__db, new String[] {"conversations"}, new Callable<List<ConversationEntity>>() {
      @Override
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = u0_2.a(__db, _statement);
        try {
          final int _cursorIndexOfConversationId = t0_2.a(_cursor, "conversationId");
          final int _cursorIndexOfDisplayName = t0_2.a(_cursor, "displayName");
          final int _cursorIndexOfIsGroup = t0_2.a(_cursor, "isGroup");
          final int _cursorIndexOfLastMessageText = t0_2.a(_cursor, "lastMessageText");
          final int _cursorIndexOfLastMessageTime = t0_2.a(_cursor, "lastMessageTime");
          final int _cursorIndexOfUnreadCount = t0_2.a(_cursor, "unreadCount");
          final int _cursorIndexOfMemberIds = t0_2.a(_cursor, "memberIds");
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
            _result.add(new ConversationEntity(_tmpConversationId,_tmpDisplayName,_tmpIsGroup,_tmpLastMessageText,_tmpLastMessageTime,_tmpUnreadCount,_tmpMemberIds));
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
    }, null, 0));
  }

  @Override
  public b_2 getMessagesForConversation(final String convId) {
    final String _sql = "SELECT * FROM chat_messages WHERE conversationId = ? ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.g(1, _sql);
    int _argIndex = 1;
    if (convId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, convId);
    }
    return new g_2(new e_2(__db, new String[] {"chat_messages"}, new Callable<List<ChatMessageEntity>>() {
      @Override
      public List<ChatMessageEntity> call() throws Exception {
        final Cursor _cursor = u0_2.a(__db, _statement);
        try {
          final int _cursorIndexOfMsgId = t0_2.a(_cursor, "msgId");
          final int _cursorIndexOfConversationId = t0_2.a(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = t0_2.a(_cursor, "senderId");
          final int _cursorIndexOfSenderName = t0_2.a(_cursor, "senderName");
          final int _cursorIndexOfText = t0_2.a(_cursor, "text");
          final int _cursorIndexOfTimestamp = t0_2.a(_cursor, "timestamp");
          final int _cursorIndexOfIsOutgoing = t0_2.a(_cursor, "isOutgoing");
          final int _cursorIndexOfStatus = t0_2.a(_cursor, "status");
          final int _cursorIndexOfTransportName = t0_2.a(_cursor, "transportName");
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
            _tmpIsOutgoing = _tmp != 0;
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpTransportName;
            if (_cursor.isNull(_cursorIndexOfTransportName)) {
              _tmpTransportName = null;
            } else {
              _tmpTransportName = _cursor.getString(_cursorIndexOfTransportName);
            }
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
    }, null, 0));
  }

  @Override
  public Object getConversation(final String convId,
      final d_2 $completion) throws Exception {
    final String _sql = "SELECT * FROM conversations WHERE conversationId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.g(1, _sql);
    int _argIndex = 1;
    if (convId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, convId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return h.a(__db, _cancellationSignal, new Callable<ConversationEntity>() {
      @Override
      public ConversationEntity call() throws Exception {
        final Cursor _cursor = u0_2.a(__db, _statement);
        try {
          final int _cursorIndexOfConversationId = t0_2.a(_cursor, "conversationId");
          final int _cursorIndexOfDisplayName = t0_2.a(_cursor, "displayName");
          final int _cursorIndexOfIsGroup = t0_2.a(_cursor, "isGroup");
          final int _cursorIndexOfLastMessageText = t0_2.a(_cursor, "lastMessageText");
          final int _cursorIndexOfLastMessageTime = t0_2.a(_cursor, "lastMessageTime");
          final int _cursorIndexOfUnreadCount = t0_2.a(_cursor, "unreadCount");
          final int _cursorIndexOfMemberIds = t0_2.a(_cursor, "memberIds");
          final ConversationEntity _result;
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
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public b_2 getAllGroups() {
    final String _sql = "SELECT * FROM groups ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.g(0, _sql);
    return new g_2(new e_2(__db, new String[] {"groups"}, new Callable<List<GroupEntity>>() {
      @Override
      public List<GroupEntity> call() throws Exception {
        final Cursor _cursor = u0_2.a(__db, _statement);
        try {
          final int _cursorIndexOfGroupId = t0_2.a(_cursor, "groupId");
          final int _cursorIndexOfGroupName = t0_2.a(_cursor, "groupName");
          final int _cursorIndexOfCreatorId = t0_2.a(_cursor, "creatorId");
          final int _cursorIndexOfMemberIds = t0_2.a(_cursor, "memberIds");
          final int _cursorIndexOfCreatedAt = t0_2.a(_cursor, "createdAt");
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
    }, null, 0));
  }

  @Override
  public Object getGroup(final String groupId,
      final d_2 $completion) throws Exception {
    final String _sql = "SELECT * FROM groups WHERE groupId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.g(1, _sql);
    int _argIndex = 1;
    if (groupId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return h.a(__db, _cancellationSignal, new Callable<GroupEntity>() {
      @Override
      public GroupEntity call() throws Exception {
        final Cursor _cursor = u0_2.a(__db, _statement);
        try {
          final int _cursorIndexOfGroupId = t0_2.a(_cursor, "groupId");
          final int _cursorIndexOfGroupName = t0_2.a(_cursor, "groupName");
          final int _cursorIndexOfCreatorId = t0_2.a(_cursor, "creatorId");
          final int _cursorIndexOfMemberIds = t0_2.a(_cursor, "memberIds");
          final int _cursorIndexOfCreatedAt = t0_2.a(_cursor, "createdAt");
          final GroupEntity _result;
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
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public b_2 getSigmaContacts() {
    final String _sql = "SELECT * FROM sigma_contacts ORDER BY isOnline DESC, displayName ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.g(0, _sql);
    return new g_2(new e_2(__db, new String[] {"sigma_contacts"}, new Callable<List<ExpiryPredicate>>() {
      @Override
      public List<ExpiryPredicate> call() throws Exception {
        final Cursor _cursor = u0_2.a(__db, _statement);
        try {
          final int _cursorIndexOfJid = t0_2.a(_cursor, "jid");
          final int _cursorIndexOfDisplayName = t0_2.a(_cursor, "displayName");
          final int _cursorIndexOfSipUri = t0_2.a(_cursor, "sipUri");
          final int _cursorIndexOfIsOnline = t0_2.a(_cursor, "isOnline");
          final int _cursorIndexOfLastSeen = t0_2.a(_cursor, "lastSeen");
          final List<ExpiryPredicate> _result = new ArrayList<ExpiryPredicate>(_cursor.getCount());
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
            _result.add(new ExpiryPredicate(_tmpLastSeen,_tmpJid,_tmpDisplayName,_tmpSipUri,_tmpIsOnline));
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
    }, null, 0));
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

package com.evvetor.standin;

import com.evvetor.network.HTTPRequest;
import com.evvetor.pokebattleengine.Battle;
import com.evvetor.pokebattleengine.BattleAbility;
import com.evvetor.pokebattleengine.BattlePet;
import com.evvetor.pokebattleengine.MultiPetBattle;
import com.evvetor.pokebattleengine.MultiPetBattle.MultiPetBattleStage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.evvetor.standin.GameServer.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the Monster Kingdom arena server: matchmaking and
 * the live match as JSON lines on 127.0.0.1:6888, sharing GameServer's world. It pairs the player with the
 * stored trainer of the nearest rating and plays that trainer itself, following the battle with the game's
 * own engine to know when its side must pick or move.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class ArenaServer {
	static final int PORT = HTTPRequest.kArenaPort;
	static final List<ArenaServer> connections = new ArrayList<>();
	static ServerSocket server;
	/** The seconds a player has for each pick or move (the match's clientTimeout). */
	public static int clientTimeout;

	final Socket socket;
	final Writer out;
	Map t, o;
	MultiPetBattle battle;
	int tc, matchId;
	boolean reported;

	ArenaServer(Socket socket) throws IOException {
		this.socket = socket;
		out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
	}

	/** (GameServer.reset) Closes the connections of earlier tests and listens, if it doesn't. */
	static void start() {
		synchronized (connections) {
			for (ArenaServer c : connections) try { c.socket.close(); } catch (IOException e) { }
			connections.clear();
		}
		clientTimeout = 20;
		if (server != null && !server.isClosed()) return;
		ServerSocket listening;
		try {
			listening = server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) { // another JVM on this machine has it: only its arena tests can pass
			System.err.println("ArenaServer: 127.0.0.1:" + PORT + " is taken: " + e);
			return;
		}
		daemon(() -> {
			while (true) {
				ArenaServer c = new ArenaServer(listening.accept());
				synchronized (connections) { connections.add(c); }
				daemon(c::run);
			}
		});
	}

	/** Stops listening until the next reset: connecting is refused. */
	public static void stop() throws IOException {
		server.close();
	}

	/** Sends a message to the player of the latest connection, as the server would on its own (oppDisc, disconnected, ...). */
	public static void send(Map<String, Object> message) {
		synchronized (connections) { connections.get(connections.size() - 1).write(message); }
	}

	interface Task { void run() throws Exception; }

	static void daemon(Task task) {
		Thread thread = new Thread(() -> {
			try {
				task.run();
			} catch (IOException e) { // the socket closed
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	void run() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
		socket.setSoTimeout(30000);
		for (String line; ; ) {
			try {
				if ((line = in.readLine()) == null) return;
			} catch (SocketTimeoutException e) {
				write(map()); // keepalive: the client closes after 90 s of silence
				continue;
			}
			if (line.isBlank()) continue;
			requests.add("ARENA " + line);
			receive(JSON.readValue(line, Map.class));
		}
	}

	void receive(Map in) throws InterruptedException {
		if (in.containsKey("signature")) {
			List abilities = content.get("abilities");
			if (!sign(abilities).equals(in.get("signature")))
				write(map("abilities", map("name", "abilities", "signature", sign(abilities), "class_name", "Ability", "content", abilities)));
			write(map("ok", true));
		} else if (in.containsKey("pets")) {
			write(map("estimatedWait", 30));
			Thread.sleep(1500); // searching: the client reads once a second, so it shows the wait first
			write(pair((List) in.get("pets"), num(in.get("trainerId"))));
		} else if (in.containsKey("ready")) {
			write(map("ready", true, "matchId", matchId));
			play();
		} else if (in.containsKey("abilityId")) {
			if (battle.currentStage != MultiPetBattleStage.MultiPetBattleStagePlayerTurn) return; // not the player's turn: dropped
			relay(t, "abilityId", in.get("abilityId"));
			battle.performPetTurn(num(in.get("abilityId")));
			play();
		} else if (in.containsKey("petId")) {
			BattlePet pet = battle.availablePets.stream().filter(p -> p.petId == num(in.get("petId"))).findFirst().orElse(null);
			if (pet == null) return; // picked already: dropped
			if (in.containsKey("swap")) {
				relay(t, "petId", pet.petId, "swapPet", true);
				battle.swapPlayerPet(pet);
			} else {
				relay(t, "petId", pet.petId);
				battle.pickPlayerPet(pet);
			}
			play();
		} else if (in.containsKey("result") || in.containsKey("flee")) {
			report(Boolean.TRUE.equals(in.get("result")));
		}
	}

	/** The match: the trainer nearest in rating who has a team, the arena cost taken, both teams in a seeded battle. */
	Map pair(List petIds, int trainerId) {
		synchronized (GameServer.class) {
			t = row("trainers", trainerId);
			o = players().stream().filter(x -> x != t && !team(x).isEmpty())
					.min(Comparator.comparingDouble(x -> Math.abs(rating(x) - rating(t)))).get();
			Map constants = (Map) content.get("game_constants").get(0);
			add(t, "current_energy", -n(constants, "arena_cost"));
			List<Map> mine = new ArrayList<>();
			for (Object id : petIds) mine.add(row("pets", id));
			int seed = 1 + random.nextInt(Integer.MAX_VALUE - 1);
			matchId = nextId++;
			Battle.suddenDeathTurns = n(constants, "sudden_death_turns");
			battle = new MultiPetBattle();
			battle.initWithBattlePets(battlePets(mine), battlePets(team(o)));
			battle.setRandomSeed(seed);
			battle.startWithDelegate(null, true); // the player moves first
			List<Object> enemyPets = new ArrayList<>();
			for (Map p : team(o)) enemyPets.add(p.get("id"));
			return map("opponentId", o.get("id"), "enemyUsername", o.get("username"), "enemyPets", enemyPets, "seed", seed, "firstTurn", true,
					"clientTimeout", clientTimeout, "serverTimeout", 30, "enemyRating", o.get("rating"), "enemyRank", o.get("rank"), "enemyIcon", o.get("icon_id"));
		}
	}

	/** As Pet.getBattlePet builds them on the client. */
	static List<BattlePet> battlePets(List<Map> pets) {
		List<BattlePet> out = new ArrayList<>();
		for (Map p : pets) {
			List<BattleAbility> abilities = new ArrayList<>();
			for (Map a : (List<Map>) p.get("pet_abilities")) {
				BattleAbility ability = new BattleAbility();
				ability.initWithData(find("abilities", a.get("ability_id")));
				ability.level = n(a, "level");
				abilities.add(ability);
			}
			BattlePet b = new BattlePet();
			b.initWithLife(n(p, "total_life"), n(p, "total_mana"), abilities);
			b.totalAttack = n(p, "total_attack");
			b.petId = num(p.get("id"));
			out.add(b);
		}
		return out;
	}

	/** The opponent's side: its first available monster, the first ability it has the mana for. */
	void play() {
		while (true) {
			if (battle.currentStage == MultiPetBattleStage.MultiPetBattleStageEnemyPetPick) {
				BattlePet pet = battle.availableEnemies.get(0);
				relay(o, "petId", pet.petId);
				battle.pickEnemyPet(pet);
			} else if (battle.currentStage == MultiPetBattleStage.MultiPetBattleStageEnemyTurn) {
				BattlePet pet = battle.currentEnemy;
				BattleAbility ability = pet.abilities.stream().filter(a -> !a.passive && a.getManaCost() <= pet.currentMana).findFirst().get();
				relay(o, "abilityId", ability.abilityId);
				battle.performEnemyTurn(ability.abilityId);
			} else {
				return;
			}
		}
	}

	void report(boolean won) {
		if (reported || t == null) return;
		reported = true;
		synchronized (GameServer.class) {
			double change = rate(t, won), enemyChange = rate(o, !won);
			add(t, won ? "battles_won" : "battles_lost", 1);
			add(t, "money", won ? 25 : 0);
			write(map("report", map("money", won ? 25 : 0, "rating_change", change, "enemy_rating_change", enemyChange, "won", won), "user_trainer", trainer(t)));
		}
	}

	void relay(Map trainer, Object... kv) {
		Map m = map("tc", ++tc, "trainerId", trainer.get("id"));
		m.putAll(map(kv));
		write(m);
	}

	synchronized void write(Object message) {
		try {
			out.write(JSON.writeValueAsString(message) + "\n");
			out.flush();
		} catch (IOException e) { } // the player left
	}

	static double rating(Map t) { return ((Number) t.get("rating")).doubleValue(); }

	/** As a rated battle (PUT battles): winner +8, loser -4, and the rank that rating reaches. */
	static double rate(Map t, boolean won) {
		double change = won ? 8.0 : -4.0;
		t.put("rating", rating(t) + change);
		for (Map rank : (List<Map>) content.get("ranks")) if (n(rank, "rating") <= rating(t)) t.put("rank", rank.get("id"));
		return change;
	}
}

// Writes the assets the app reads (formats in QuranRepository, AudioRepository and MainActivity)
// from the npm packages quran-json and quran-meta into the folder given as the first argument.
import { createHash } from "node:crypto";
import { mkdirSync, readFileSync, writeFileSync } from "node:fs";
import { createRequire } from "node:module";
import { PageList } from "quran-meta/hafs";

const out = process.argv[2];
const require = createRequire(import.meta.url);
const arabic = require("quran-json/dist/quran.json");
const sha256 = (data) => createHash("sha256").update(data).digest("hex");
const write = (path, data) => { mkdirSync(`${out}/${path.replace(/\/[^/]*$/, "")}`, { recursive: true }); writeFileSync(`${out}/${path}`, data); return data; };
const lines = (surahs, field) => surahs.flatMap((s) => s.verses.map((v) => `${s.id}|${v.id}|${v[field]}\n`)).join("");

// Global ayah numbers in order; PageList[p] is the first global ayah of page p (1..604).
const ayahs = arabic.flatMap((s) => s.verses.map((v) => [s.id, v.id]));
const pageOf = [];
for (let p = 1; p <= 604; p++) for (let g = PageList[p]; g < PageList[p + 1]; g++) pageOf[g - 1] = p;

const text = lines(arabic, "text");
write("quran/quran-uthmani.txt", text);
write("quran/quran-indopak.txt", text);
write("quran/translation-en.txt", lines(require("quran-json/dist/quran_en.json"), "translation"));
const urdu = write("quran/translation-ur.txt", lines(require("quran-json/dist/quran_ur.json"), "translation"));
write("quran/urdu-manifest.json", JSON.stringify({ "quran/translation-ur.txt": sha256(urdu) }));
const font = write("fonts/PDMS-Saleem-Quran.ttf", readFileSync("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
write("quran/indopak-manifest.json", JSON.stringify({ textSha256: sha256(text), fontSha256: sha256(font) }));

let first = 0;
write("quran/chapters.json", JSON.stringify({ chapters: arabic.map((s) => {
  const pages = [pageOf[first], pageOf[first + s.total_verses - 1]];
  first += s.total_verses;
  return { id: s.id, verses_count: s.total_verses, pages, name_simple: s.transliteration, name_arabic: s.name, revelation_place: s.type };
}) }));
write("quran/mushaf-layout.json", JSON.stringify({ pages: Array.from({ length: 604 }, (_, i) => ({
  p: i + 1, l: [{ w: ayahs.slice(PageList[i + 1] - 1, PageList[i + 2] - 1) }] })) }));

// Cloud reciters: the AlQuran Cloud response shape, one audio address per ayah by global number.
for (const [folder, bitrate] of [["ar.mahermuaiqly", 128], ["ar.saoodshuraym", 64]]) {
  let number = 0;
  write(`audio/reciters/${folder}.json`, JSON.stringify({ data: { edition: { identifier: folder, type: "versebyverse" },
    surahs: arabic.map((s) => ({ number: s.id, ayahs: s.verses.map((v) => ({ numberInSurah: v.id,
      audio: `https://cdn.islamic.network/quran/audio/${bitrate}/${folder}/${++number}.mp3` })) })) } }));
}
console.log(`Assets written to ${out}; quran-uthmani.txt SHA-256 ${sha256(text)}`);

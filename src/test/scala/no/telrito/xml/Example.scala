package no.telrito.xml

import java.io.File
import java.time.LocalDate

/** Encodes a nested value, saves it to a file, loads it back, and decodes one bad literal. */
@main def example(): Unit =
  val dates: List[Option[LocalDate]] = List(Some(LocalDate.of(2026, 12, 15)), None)
  println(dates.encodeXml("dates"))

  val file = File.createTempFile("dates", ".xml")
  file.deleteOnExit()
  val loaded =
    for
      saved <- XmlEncoder.encodeToFile(file, dates, "dates")
      value <- XmlDecoder.decodeFromFile[List[Option[LocalDate]]](saved)
    yield value
  println(loaded)

  println(decodeXml[Int](<count>4x2</count>))
